/*
 * Caches contact display names by phone number in an unbounded in-memory map, and calls
 * ContactNameLookup only on a cache miss.
 */
package obviren.allcall;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ContactNameCache {
  private final ContactNameLookup contactNameLookup = new ContactNameLookup();
  private final Map<String, String> cache = new HashMap<>();

  public String getContactName(Context context, String number) {
    // A cached null also counts as a miss, so a null name is looked up again on the next call.
    String name = cache.get(number);
    if (name == null) {
      name = contactNameLookup.lookupName(context, number);
      cache.put(number, name);
    }
    return name;
  }
}
