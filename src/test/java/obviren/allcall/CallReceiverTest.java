/*
 * Sends phone broadcasts to the receiver under Robolectric, then reads the static CallRecorder by
 * reflection. It checks the MediaRecorder that recorder made: its file, audio source and state,
 * and the wake lock held around it. The expected file names are twelve digits, a direction letter
 * and the number.
 */
package obviren.allcall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so it is run until idle before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void state(String state, String number) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** Takes the call off the hook and checks the recorder that starts, then ends the call. */
    private void assertRecorded(String namePattern, int audioSource) throws Exception {
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Both field names must match CallReceiver and CallRecorder; a rename breaks this only at
        // run time.
        CallRecorder callRecorder = ReflectionHelpers.getStaticField(CallReceiver.class, "recorder");
        MediaRecorder recorder = ReflectionHelpers.getField(callRecorder, "recorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        File output = new File(shadow.getOutputPath());
        assertEquals(StorageUtils.getRecordingFolder(app), output.getParentFile());
        assertTrue(output.getName(), output.getName().matches(namePattern));
        assertEquals(audioSource, shadow.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        // The latest wake lock is taken to be the recorder's.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(wakeLock.isHeld());
        // Idle must release the recorder, not just stop it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
    }

    @Test
    public void incomingAndOutgoingCallsAreRecorded() throws Exception {
        // With records_incoming on, the call source is expected; once it is off, the recognition
        // source is.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("records_incoming", true).commit();
        state(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertRecorded("\\d{12}i5551234\\.3gp", MediaRecorder.AudioSource.VOICE_CALL);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("records_incoming", false).commit();
        // The number's '*' is expected as '_' in the file name, after 'o' for outgoing.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "*31#5559876"));
        assertRecorded("\\d{12}o_31#5559876\\.3gp", MediaRecorder.AudioSource.VOICE_RECOGNITION);

        state(TelephonyManager.EXTRA_STATE_RINGING, null);
        // A ringing call with no number still records, the name ending after the direction letter.
        assertRecorded("\\d{12}i\\.3gp", MediaRecorder.AudioSource.VOICE_RECOGNITION);
    }

    @Test
    @Config(shadows = ShadowDeviceMediaRecorder.class)
    public void aCallEndedAtOnceStillFreesTheRecorder() throws Exception {
        state(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        // records_incoming is unset here, and the recognition source is expected.
        assertRecorded("\\d{12}i5551234\\.3gp", MediaRecorder.AudioSource.VOICE_RECOGNITION);
    }
}
