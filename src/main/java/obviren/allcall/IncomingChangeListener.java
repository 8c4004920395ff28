/*
 * Vetoes only the switch to on and starts the recording test in its place.
 */
package obviren.allcall;

import android.preference.Preference;

/**
 * Turning incoming recording on runs the recording test first, which checks the preference when
 * it passes; turning it off is taken at once.
 */
final class IncomingChangeListener implements Preference.OnPreferenceChangeListener {
	private final SettingsActivity settings;

	IncomingChangeListener(SettingsActivity settings) {
		this.settings = settings;
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (Boolean.TRUE.equals(newValue)) {
			settings.runRecordingTest();
			// Returning false leaves the box unchecked; checkIncomingPreference sets it if the
			// test passes.
			return false;
		}
		return true;
	}
}
