package obviren.allcall;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import java.io.File;

/**
 * Records one call at a time into a 3GP file and holds a partial wake lock until stopRecording
 * releases it.
 */
class CallRecorder {
  private static final String TAG = "CallRecorder";
  private MediaRecorder recorder;
  private PowerManager.WakeLock wakeLock;
  private String fileName;

  String getFileName() {
    return fileName;
  }

  void startRecording(Context context, String number, boolean incoming) throws Exception {
    // Releases any running recorder and wake lock first, so the fields below never overwrite live
    // ones.
    stopRecording();
    fileName = null;

    // Build target file.
    File dir = StorageUtils.getRecordingFolder(context);

    // Try to create folder; error suppressed. We'll get an error below anyway if the folder isn't
    // a folder.
    //noinspection ResultOfMethodCallIgnored
    dir.mkdir();
    Time curTime = new Time();
    curTime.setToNow();
    char direction = incoming ? 'i' : 'o';
    if (number != null) number = number.replace('*', '_');
    else number = "";
    // Two-digit year, month, day, hour, minute and second, then 'i' or 'o', then the number with
    // '*' made '_'. A null number leaves nothing between the letter and ".3gp".
    fileName = curTime.format("%y%m%d%H%M%S") + direction + number + ".3gp";

    File outFile = new File(dir, fileName);

    // Set up recorder options.
    boolean recordIncoming =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_records_incoming), false);
    int[] sources = new int[]{MediaRecorder.AudioSource.VOICE_CALL, StorageUtils.requiresScopedStorage ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC};

    recorder = null;
    // The voice call source is only tried when incoming audio should be recorded.
    for (int i = recordIncoming ? 0 : 1; i < 2 && recorder == null; ++i) {
      Log.d(TAG, "try " + sources[i]);
      MediaRecorder rr = null;
      try {
        rr = new MediaRecorder();
        rr.setAudioSource(sources[i]);
        rr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        rr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        rr.setOutputFile(outFile.getAbsolutePath());
        rr.prepare();
        rr.start();
        recorder = rr;
      } catch (Throwable t) {
        Log.e(TAG, "start", t);
        if (rr != null) {
          try {
            rr.reset();
            rr.release();
          } catch (Throwable t1) {
            Log.e(TAG, "reset release", t1);
          }
        }
        // A failed attempt may leave a partial file behind; it is removed before the next source
        // writes to the same path.
        try {
          //noinspection ResultOfMethodCallIgnored
          outFile.delete();
        } catch (Throwable t1) {
          Log.e(TAG, "delete", t1);
        }

        // Only a failure on the last source is rethrown; a failure on the first falls through to
        // the next one.
        if (i == 1) throw new Exception(t);
      }
    }
    if (recorder != null) {
      // The wake lock keeps the CPU running while recording with the screen off.
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AllCall");
      wakeLock.acquire();
    }
  }

  /**
   * Callable when nothing is recording; then it only clears the file name. If stop() throws, as it
   * does when no audio has arrived yet, the recorder and the wake lock are still released.
   */
  void stopRecording() {
    if (recorder != null) {
      MediaRecorder rr = recorder;
      recorder = null;
      try {
        rr.stop();
      } catch (Throwable t) {
        Log.e(TAG, "stop", t);
      }
      rr.reset();
      rr.release();
      wakeLock.release();
      wakeLock = null;
    }
    fileName = null;
  }
}
