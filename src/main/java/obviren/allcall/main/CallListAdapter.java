/*
 * Builds the main call list from the file names in the recording folder, with an optional ad row
 * and rows prompting for missing permissions or settings. reload sorts the names newest first and
 * skips rebuilding when the item count and the top file are unchanged. Otherwise it deletes
 * unlocked recordings older than the delete-after setting and turns each remaining name into a
 * CallItem through parseItem. getView draws each row by its CallItem type and tracks the ad views
 * it creates weakly, so destroyAdViews can release them. The adProvider field decides whether
 * reload places an ad row and whether queued ad loads run.
 */
package obviren.allcall.main;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import obviren.allcall.AdHelper;
import obviren.allcall.CallAccessibilityService;
import obviren.allcall.ContactNameCache;
import obviren.allcall.R;
import obviren.allcall.RecordDatabase;
import obviren.allcall.StorageUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

import errors.UnexpectedTypeException;

import permission.PermissionUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

class CallListAdapter extends ArrayAdapter<CallItem> {
    private static final String TAG = CallListAdapter.class.getSimpleName();
    /**
     * Scratch buffer for the six two-digit date fields; parseItem overwrites it, and the shared
     * time field, on every call.
     */
    private final int[] dateParts = new int[6];
    private final Time time = new Time();
    /**
     * resetContactLookup replaces this with an empty cache, so names parsed after that are looked
     * up again.
     */
    private ContactNameCache contactLookup = new ContactNameCache();
    private final LayoutInflater inflater;
    private final int adPosition;
    /**
     * Weak references keep views the list has dropped from being held here; destroyAdViews
     * destroys whichever are still reachable.
     */
    private final List<WeakReference<AdView>> adViews = new ArrayList<>();
    private final Handler handler = new Handler();
    private boolean destroyed;
    private boolean hasNamedCalls = false;
    /**
     * When null, reload adds no ad row and queued ad loads in getView do nothing.
     */
    private AdHelper adProvider;

    CallListAdapter(Context context, int adPosition) {
        super(context, R.layout.main_item);
        this.adPosition = adPosition;
        inflater = LayoutInflater.from(context);
    }

    // file name layout: yyMMddHHmmss, call direction at index 12, then the number up to the extension
    private CallItem parseItem(String text) {
        // Dot files are not recordings. Any other name must begin with twelve digits; a shorter or
        // non-numeric prefix throws, and reload catches that for each name.
        if (text.charAt(0) == '.') {
            return null;
        }
        int p = 0;
        for (int i = 0; i < dateParts.length; i++) {
            dateParts[i] = Integer.parseInt(text.substring(p, p + 2));
            p += 2;
        }
        // Time.set takes second, minute, hour, day, zero-based month, year. Example:
        // 230415123045i5551234.amr gives parts 23,04,15,12,30,45, which is 15 April 2023 12:30:45
        // local time, with month 4 passed as 3.
        time.set(dateParts[5], dateParts[4], dateParts[3], dateParts[2], dateParts[1] - 1, 2000 + dateParts[0]);
        long timeMillis = time.toMillis(false);
        // The number ends at the first dot, so a name with no dot has no end for it and is
        // dropped.
        int dotIndex = text.indexOf('.');
        if (dotIndex < 0) {
            return null;
        }
        CallItem item = new CallItem(CallItem.ItemType.File);
        item.fileName = text;
        item.timeMillis = timeMillis;
        item.dateText = DateUtils.formatDateTime(getContext(), timeMillis, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // Any character other than 'i' marks the call outgoing. In the example above, 'i' makes it
        // incoming and the number is 5551234.
        item.incoming = text.charAt(12) == 'i';
        item.number = text.substring(13, dotIndex);
        // Resolved once, when the item is built; the row keeps this name until the list is
        // rebuilt.
        item.contactName = contactLookup.getContactName(getContext(), item.number);
        return item;
    }

    /**
     * Passes every ad view that is still reachable to destroy() and empties the list. Setting destroyed
     * makes ad loads already queued on the handler do nothing.
     */
    void destroyAdViews() {
        int n = 0;
        for (WeakReference<AdView> ar : adViews) {
            BaseAdView adView = ar.get();
            if (adView != null) {
                adView.destroy();
                n++;
            }
        }
        adViews.clear();
        destroyed = true;
        Log.d(TAG, "Destroyed " + n + " ad views");
    }

    int getAdPosition() {
        return adPosition;
    }

    public final boolean hasNamedCalls() {
        return hasNamedCalls;
    }

    /**
     * Rebuilds the items from the recording folder unless nothing changed; force skips that check.
     * Any error is caught and logged, keeping whatever items were added before it.
     */
    void reload(RecordDatabase recordDatabase, boolean force) {
        try {
            // Prompt rows are needed when recording or phone-state permission is missing. On
            // scoped-storage devices they are also needed when overlay drawing or the
            // accessibility service is off.
            boolean missingPermissions = !PermissionUtils.hasPermission(getContext(), Manifest.permission.RECORD_AUDIO) || !PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_PHONE_STATE);
            boolean missingDrawOver = StorageUtils.requiresScopedStorage && !Settings.canDrawOverlays(getContext());
            boolean missingAccessibility = StorageUtils.requiresScopedStorage && !StorageUtils.isAccessibilityServiceEnabled(getContext(), CallAccessibilityService.class);

            File folder = StorageUtils.getRecordingFolder(getContext());
            String[] names = folder.list();
            // list() returns null when the folder can't be read; treating that as empty clears the
            // list below.
            if (names == null) {
                Log.e(TAG, "folder.list() == null");
                names = new String[0];
            }
            // Names start with a yyMMddHHmmss stamp, so descending order puts the newest first.
            // Names starting with '.' sort after all digit-led names.
            Arrays.sort(names, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o2.compareTo(o1);
                }
            });
            if (names.length > 0 && names[names.length - 1].charAt(0) == '.') {
                // drop a dot file, which sorts last
                names = Arrays.copyOf(names, names.length - 1);
            }
            if (!missingPermissions && !missingDrawOver && !missingAccessibility && !force &&
                    (getCount() > 0 && getCount() == names.length + (adProvider != null ? 1 : 0))) {
                CallItem firstItem = getItem(0);
                // The ad row sits at index 0 when adPosition is 0, so the next row is compared
                // instead.
                if (firstItem.type != CallItem.ItemType.File && getCount() > 1) {
                    firstItem = getItem(1);
                }
                // Only the newest name is compared. With an empty folder and a matching count, the
                // only item is the ad row, so nothing needs rebuilding.
                if (names.length == 0 || names[0].equals(firstItem.fileName)) {
                    return;
                }
            }
            hasNamedCalls = false;
            clear();

            // Prompt rows go first, so they count toward adPosition below.
            if (missingPermissions) {
                add(new CallItem(CallItem.ItemType.Permission));
            }
            if (missingDrawOver) {
                add(new CallItem(CallItem.ItemType.DrawOver));
            }
            if (missingAccessibility) {
                add(new CallItem(CallItem.ItemType.Accessibility));
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            String key = getContext().getString(R.string.key_delete_after);
            String df = pref.getString(key, "");
            // An unset delete-after value is filled in once and saved. It becomes 0, meaning never
            // delete, if recordings already exist, and the resource default otherwise.
            if (df.length() == 0) {
                if (names.length > 0) {
                    df = "0";
                } else {
                    df = getContext().getString(R.string.delete_after_default_value);
                }
                SharedPreferences.Editor edit = pref.edit();
                edit.putString(key, df);
                edit.apply();
            }
            // A value that is not an integer throws here, and the outer catch leaves only the
            // prompt rows.
            int deleteAfterDays = Integer.parseInt(df);
            long deleteBeforeTime = 0L;
            if (deleteAfterDays != 0) {
                Time now = new Time();
                now.setToNow();
                // The long factors keep the product from overflowing int; for 30 days the cutoff
                // is 2,592,000,000 ms before now.
                deleteBeforeTime = now.toMillis(false) - deleteAfterDays * 24L * 3600L * 1000L;
            }
            TreeSet<String> lockedFiles = recordDatabase.getLockedFiles();
            // Starting as true when there is no ad provider means no ad row is added.
            boolean adInserted = this.adProvider == null;
            for (String n : names) {
                // Checked before each name, so the ad lands where exactly adPosition rows exist,
                // prompt rows included. Example: with adPosition 3 and one prompt row, two files
                // come first, then the ad.
                if (!adInserted && adPosition == this.getCount()) {
                    adInserted = true;
                    this.add(new CallItem(CallItem.ItemType.Ad));
                }
                try {
                    CallItem item = parseItem(n);
                    if (item != null) {
                        boolean locked = item.locked = lockedFiles.contains(n);
                        // old unlocked records are deleted; they stay listed only if deleting fails
                        if (deleteBeforeTime == 0 || item.timeMillis >= deleteBeforeTime || locked
                                || !new File(folder, n).delete()) {
                            add(item);
                            //noinspection ConstantConditions
                            if (!item.number.isEmpty()) {
                                hasNamedCalls = true;
                            }
                        }
                    }
                } catch (Throwable ea) {
                    // A bad name is logged and skipped without stopping the rest of the list.
                    Log.e(TAG, "name", ea);
                }
            }
            // With fewer rows than adPosition, the ad goes at the end.
            if (!adInserted) {
                this.add(new CallItem(CallItem.ItemType.Ad));
            }
        } catch (Throwable ea) {
            Log.e(TAG, "reload", ea);
        }
    }

    void resetContactLookup() {
        contactLookup = new ContactNameCache();
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal serves as the view type and matches getViewTypeCount, so ListView hands back
        // only convert views of the same type.
        return getItem(position).type.ordinal();
    }

    @Override
    public View getView(final int position, View cv, ViewGroup parent) {
        if (getItemViewType(position) == CallItem.ItemType.Ad.ordinal()) {
            // A recycled ad view is returned as is, keeping the ad it already loaded.
            if (cv == null) {
                final AdView adView = new AdView(getContext());
                adView.setAdUnitId("YOUR_MAIN_LIST_AD_UNIT_ID");
                adView.setAdSize(AdSize.BANNER);
                adViews.add(new WeakReference<>(adView));
                // Posted, so it runs after getView returns. destroyed and adProvider are read only
                // when it runs, so destroying the views or clearing the provider first skips the
                // load.
                handler.post(() -> {
                    if (!destroyed) {
                        AdHelper adProvider = CallListAdapter.this.adProvider;
                        if (adProvider != null) {
                            AdRequest adRequest = adProvider.createAdRequest();
                            long tm = System.currentTimeMillis();
                            adView.loadAd(adRequest);
                            tm = System.currentTimeMillis() - tm;
                            Log.d(TAG, "loadAd " + tm + " ms");
                        }
                    }
                });
                cv = adView;
            }
            return cv;
        } else if (getItemViewType(position) == CallItem.ItemType.File.ordinal()) {
            ViewHolder holder;
            if (cv == null) {
                cv = inflater.inflate(R.layout.main_item, null);
                holder = new ViewHolder();
                holder.nameView = cv.findViewById(R.id.text_name);
                holder.numberView = cv.findViewById(R.id.text_number);
                holder.dateView = cv.findViewById(R.id.text_dt);
                holder.typeIcon = cv.findViewById(R.id.icon_calltype);
                holder.lockIcon = cv.findViewById(R.id.icon_lock);
                cv.setTag(holder);
            } else {
                // Recycled views of this type carry the holder set when they were inflated, given
                // per-type recycling.
                holder = (ViewHolder) cv.getTag();
            }
            CallItem item = getItem(position);
            holder.nameView.setText(item.contactName);
            holder.numberView.setText(item.number);
            holder.dateView.setText(item.dateText);
            holder.typeIcon.setImageResource(item.incoming ? android.R.drawable.sym_call_incoming : android.R.drawable.sym_call_outgoing);
            // INVISIBLE rather than GONE keeps the row layout the same for locked and unlocked
            // calls.
            holder.lockIcon.setVisibility(item.locked ? View.VISIBLE : View.INVISIBLE);
            return cv;
        } else if (getItemViewType(position) == CallItem.ItemType.Permission.ordinal()) {
            // The prompt text is set only at inflation; a recycled view of this type already shows
            // it.
            if (cv == null) {
                cv = inflater.inflate(R.layout.permission_item, null);
                TextView tv = cv.findViewById(R.id.text);
                tv.setText(R.string.permission_permissions);
            }
            return cv;
        } else if (getItemViewType(position) == CallItem.ItemType.DrawOver.ordinal()) {
            if (cv == null) {
                cv = inflater.inflate(R.layout.permission_item, null);
                TextView tv = cv.findViewById(R.id.text);
                tv.setText(R.string.permission_display_over);
            }
            return cv;
        } else if (getItemViewType(position) == CallItem.ItemType.Accessibility.ordinal()) {
            if (cv == null) {
                cv = inflater.inflate(R.layout.permission_item, null);
                TextView tv = cv.findViewById(R.id.text);
                tv.setText(R.string.permission_accessibility);
            }
            return cv;
        } else {
            // Every current ItemType has a branch above, so only a type without a branch gets
            // here.
            throw new UnexpectedTypeException();
        }
    }

    @Override
    public int getViewTypeCount() {
        return CallItem.ItemType.values().length;
    }

    /**
     * Read by reload when it places the ad row and by queued ad loads in getView.
     */
    public void setAdProvider(AdHelper adProvider) {
        this.adProvider = adProvider;
    }

    /**
     * Stored as the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView numberView;
        TextView dateView;
        ImageView typeIcon;
        ImageView lockIcon;
    }

}
