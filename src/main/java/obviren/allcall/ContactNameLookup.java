/*
 * Turns a phone number into a contact display name with the contacts provider's phone-lookup
 * filter. It falls back to the platform's localized unknown-name string on empty input, on no
 * match and on any error.
 */
package obviren.allcall;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

public class ContactNameLookup {
  private static final String TAG = "ContactNameLookup";
  private static final String[] PROJECTION = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

  String lookupName(Context context, String number) {
    if (!TextUtils.isEmpty(number)) {
      try {
        // Encoding the number as one path segment keeps characters such as '#' or '+' from
        // breaking the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        ContentResolver resolver = context.getContentResolver();
        Cursor cur = resolver.query(uri, PROJECTION, null, null, null);
        if (cur != null) {
          try {
            // Only the first matching row is used, and the finally block closes the cursor on
            // every path.
            if (cur.moveToNext()) {
              return cur.getString(0);
            }
          } finally {
            cur.close();
          }
        }
      } catch (Throwable t) {
        Log.e(TAG, "Number2Name " + number, t);
      }
    }
    return context.getString(android.R.string.unknownName);
  }
}
