/*
 * Clearing testing makes both RecorderTestTask's result and StatusUpdater do nothing, and removing
 * the pending time limit stops it from running later.
 */
package obviren.allcall;

import android.content.DialogInterface;

/**
 * Ends the legacy recording test when its progress dialog goes, so a late result is dropped.
 */
final class TestDismissListener implements DialogInterface.OnDismissListener {
	private final SettingsActivity settings;

	TestDismissListener(SettingsActivity settings) {
		this.settings = settings;
	}

	public void onDismiss(DialogInterface dialog) {
		settings.testing = false;
		settings.handler.removeCallbacks(settings.updateRunnable);
	}
}
