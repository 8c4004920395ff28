/*
 * Reports whether the device's ANDROID_ID equals one of two fixed values; a null id gives false.
 */
package obviren.allcall.app;

import android.content.Context;
import android.provider.Settings;

public final class DeviceCheck {

    public static boolean isTestDevice(final Context context) {
        final String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return "d93762b97fc127fe".equals(android_id) || "6cad9d3767671820".equals(android_id);
    }
}
