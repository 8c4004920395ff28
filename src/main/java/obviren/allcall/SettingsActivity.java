/*
 * Shows the recorder's preference screen and probes whether the device can record the voice-call
 * audio source. runRecordingTest shows the progress dialog with id 0, sets testing and starts a
 * RecorderTestTask. recordTestClip does the actual probe and throws on failure. The listeners on
 * the enabled and incoming preferences, the dialog's dismiss listener and StatusUpdater each
 * receive this activity, so they can reach its package-level methods, handler and testing flag.
 */
package obviren.allcall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.Time;

import java.io.File;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * Created while the activity is constructed, normally on the main thread, so runnables posted
	 * to it run on that thread.
	 */
	final Handler handler = new Handler();
	boolean testing = false;
	final Runnable updateRunnable = new StatusUpdater(this);

	final void runRecordingTest() {
		showDialog(0);

		testing = true;
		RecorderTestTask task = new RecorderTestTask(this);
		task.execute();
	}

	final void recordTestClip() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		Time time = new Time();
		time.setToNow();
		// The name is the current time as two-digit year, month, day, hour, minute and second,
		// followed by the .3gp extension.
		String fileName = time.format("%y%m%d%H%M%S") + ".3gp";
		File file = new File(dir, fileName);

		MediaRecorder recorder = null;

		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getAbsolutePath());

			recorder.prepare();
			// An unsupported source fails here. stop() throws when no audio has arrived, so the
			// probe records for a second first.
			recorder.start();
			SystemClock.sleep(1000);
			recorder.stop();
			recorder.reset();
			recorder.release();
		} catch (Throwable e) {
			// On any failure the recorder is reset and released if it was created. Errors from
			// that cleanup are dropped, and the original cause is rethrown wrapped in an
			// Exception.
			if (recorder != null) {
				try {
					recorder.reset();
					recorder.release();
				} catch (Throwable ee) {
				}
			}
			throw new Exception(e);
		} finally {
			// The probe file is deleted whether the test passed or failed.
			try {
				file.delete();
			} catch (Throwable t) {
			}
		}
	}

	final void checkIncomingPreference() {
		String key = getString(R.string.key_records_incoming);
		CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(key);
		// Calling setChecked directly does not go through the preference's change listener.
		pref.setChecked(true);
	}

	final void showUnsupportedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(getString(R.string.dont_support));
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		Preference enabledPref = findPreference(getString(R.string.key_enabled));
		enabledPref.setOnPreferenceChangeListener(new EnabledChangeListener(
				this));

		Preference incomingPref = findPreference(getString(R.string.key_records_incoming));
		incomingPref
				.setOnPreferenceChangeListener(new IncomingChangeListener(this));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only id 0 builds a dialog; any other id returns null. The progress is indeterminate and
		// cancelable, and its dismiss listener also fires when the dialog is cancelled.
		switch (id) {
		case 0:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.wait_testing));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			progress.setOnDismissListener(new TestDismissListener(this));
			dialog = progress;
			break;
		}
		return dialog;
	}
}
