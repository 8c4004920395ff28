/*
 * Chooses where recordings are stored and creates that folder. A preference selects either the
 * app's internal files directory or the external storage root. migrateLocationSetting replaces a
 * default or unusable external setting, and getRecordingFolder reads the setting when it builds
 * the folder.
 */
package obviren.allcall;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;

import permission.PermissionUtils;

@SuppressWarnings("WeakerAccess")
public final class StorageUtils {
  /**
   * These are the stored preference values; getRecordingFolder treats any value other than
   * locationExternal as internal.
   */
  private static String locationInternal = "0";
  public static String locationExternal = "1";

  /**
   * This is true on API 29 and above, and CallRecorder then uses the voice-recognition source
   * instead of the mic.
   */
  public static final boolean requiresScopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

  public static void migrateLocationSetting(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String locationKey = context.getString(R.string.key_file_location);
    String locationDefault = context.getString(R.string.file_location_default_value);
    String setting = getLocationSetting(context);
    boolean hasStorage = PermissionUtils.hasStoragePermission(context);

    // The setting is rewritten only when it is still the default, or when it is external but
    // storage permission is missing; any other explicit choice is kept.
    if (!(locationDefault.equals(setting)
        || (locationExternal.equals(setting) && !hasStorage)))
      return;

    String newSetting = locationInternal;
    if (hasStorage) {
      // Keep using external storage when the recording folder already exists there.
      File extDir = Environment.getExternalStorageDirectory();
      File altOldDir = new File(extDir, context.getString(R.string.folder_name));
      if (altOldDir.exists())
        newSetting = locationExternal;
    }

    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(locationKey, newSetting);
    // apply persists asynchronously but updates the in-memory preferences at once, so a later
    // getRecordingFolder sees the new value.
    editor.apply();
  }

  private static String getLocationSetting(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String key = context.getString(R.string.key_file_location);
    String value = context.getString(R.string.file_location_default_value);
    return prefs.getString(key, value);
  }

  public static File getRecordingFolder(Context context) throws Exception {

    final String folderName = context.getString(R.string.folder_name);
    String location = getLocationSetting(context);
    File parent = locationExternal.equals(location)
        ? Environment.getExternalStorageDirectory()
        : context.getFilesDir();
    File dir = new File(parent, folderName);
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        String msg = "Can't create folder " + dir.toString();
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        // The toast is shown before the throw, so the user sees the failure even if the caller
        // only logs it.
        throw new Exception(msg);
      }
      // The .nomedia marker is created only together with a new folder; an existing folder without
      // one is left as it is.
      File nomedia = new File(dir, ".nomedia");
      if (!nomedia.exists()) {
        if (!nomedia.createNewFile()) {
          String msg = "Can't create file " + nomedia.toString();
          Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
          throw new Exception(msg);
        }
      }
    }
    return dir;
  }

  public static boolean isAccessibilityServiceEnabled(Context context, Class<? extends AccessibilityService> service) {
    boolean enabled = false;
    String value = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    if (value != null) {
      // The setting lists enabled service component names, so enabled is true when the package
      // name occurs anywhere in it and false when the setting is null.
      enabled = value.contains(context.getPackageName());
    }
    return enabled;
  }
}
