/*
 * Reads and writes app flags in the default shared preferences: whether the rating prompt was
 * shown, and the effective incoming-call recording setting. No method keeps state, so the shared
 * instance field and new instances behave alike.
 */
package obviren.allcall.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import obviren.allcall.R;

public class AppPreferences {
    public static AppPreferences instance = new AppPreferences();

    public AppPreferences() {
    }

    public boolean isRateAlreadyAsked(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("rateAlreadyAsked", false);
    }

    /**
     * Package-private; the settings screen writes it from its recording test.
     */
    void setRecordIncoming(Context context, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(context.getString(R.string.key_records_incoming), value);
        editor.apply();
    }

    public void setRateAlreadyAsked(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Only sets the flag to true; nothing here clears it.
        editor.putBoolean("rateAlreadyAsked", true);
        editor.apply();
    }
}
