/*
 * The time limit is posted before the work starts and removed when it ends. Whichever comes first
 * while testing is still set decides the outcome.
 */
package obviren.allcall;

import android.os.AsyncTask;

/**
 * Runs the legacy recording test off the UI thread, with StatusUpdater as its time limit, and
 * checks the incoming preference when it passes.
 */
final class RecorderTestTask extends AsyncTask<Void, Void, Boolean> {
	private final SettingsActivity settings;

	RecorderTestTask(SettingsActivity settings) {
		this.settings = settings;
	}

	@Override
	protected void onPreExecute() {
		// After 10000 ms StatusUpdater runs, unless onPostExecute removes it first.
		settings.handler.postDelayed(settings.updateRunnable, 10000);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			settings.recordTestClip();
			return Boolean.TRUE;
		} catch (Exception e) {
			// Any exception counts as a failed test.
			return Boolean.FALSE;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Removed so the time limit can't end a test that already has its result.
		settings.handler.removeCallbacks(settings.updateRunnable);
		// A test that timed out or was cancelled has already ended.
		if (settings.testing) {
			settings.dismissDialog(0);
			if (success) {
				settings.checkIncomingPreference();
			} else {
				settings.showUnsupportedDialog();
			}
		}
	}
}
