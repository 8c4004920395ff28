/*
 * Installed through @Config(shadows = ...) in place of Robolectric's own MediaRecorder shadow. It
 * keeps all of that shadow's behaviour but makes stop() fail as a device does after an empty
 * recording.
 */
package obviren.allcall;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** A recorder as devices have it: stop() throws when no time, so no audio, has passed since start(). */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        // Taken after super.start(), so only a start that succeeded sets the time.
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        // Robolectric's clock moves only when a test moves it, so a stop in the same step as start
        // sees the same time and throws, leaving the state as it was.
        if (SystemClock.uptimeMillis() == startedAt) {
            throw new RuntimeException("stop failed: no audio");
        }
        super.stop();
    }
}
