/*
 * Handles the outgoing-call broadcast and phone state changes, keeping the number and direction in
 * static fields between broadcasts. An outgoing call or ringing sets them, off-hook hands them to
 * the shared CallRecorder, and idle stops it and clears them.
 */
package obviren.allcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Hears calls: remembers the number of an outgoing or a ringing call, records while the call is
 * off the hook and stops when it goes idle.
 */
public class CallReceiver extends BroadcastReceiver {
  private static final String TAG = "CallReceiver";
  // Every broadcast reaches a new receiver object, so the call in progress is kept here.
  private static final CallRecorder recorder = new CallRecorder();
  private static String number;
  private static boolean incoming;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
      number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
      incoming = false;
      // The outgoing broadcast carries no phone state, so it must not reach the state checks
      // below.
      return;
    }
    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
    if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
      number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
      incoming = true;
    } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
      try {
        // The number is null when no ringing or outgoing broadcast came first; the recorder is
        // still started.
        recorder.startRecording(context, number, incoming);
      } catch (Exception e) {
        // A failed start is only logged, so the broadcast returns normally.
        Log.e(TAG, "startRecording", e);
      }
    } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
      recorder.stopRecording();
      number = null;
      incoming = false;
    }
  }
}
