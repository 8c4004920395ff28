/*
 * Posted with a delay by RecorderTestTask; the testing check makes it do nothing once the test has
 * ended another way.
 */
package obviren.allcall;

/**
 * Ends a recording test that is still running after its time: the device counts as unable to
 * record the call's voice.
 */
final class StatusUpdater implements Runnable {
	private final SettingsActivity settings;

	StatusUpdater(SettingsActivity settings) {
		this.settings = settings;
	}

	public void run() {
		if (settings.testing) {
			settings.dismissDialog(0);
			settings.showUnsupportedDialog();
		}
	}
}
