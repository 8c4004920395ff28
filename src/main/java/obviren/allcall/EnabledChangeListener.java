/*
 * Returns true for every change, so the preference always stores the value the user chose.
 */
package obviren.allcall;

import android.preference.Preference;

/**
 * Takes the legacy "enabled" setting as the user sets it.
 */
final class EnabledChangeListener implements Preference.OnPreferenceChangeListener {
	EnabledChangeListener(SettingsActivity settings) {
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}
}
