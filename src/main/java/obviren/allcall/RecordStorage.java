/*
 * Calls getRecordingFolder once ahead of the legacy screens, logging any exception so the caller
 * carries on.
 */
package obviren.allcall;

import android.content.Context;
import android.util.Log;

import com.google.ads.AdRequest;

/**
 * Prepares the recording folder for the legacy screens.
 */
final class RecordStorage {
	static void init(Context context, AdRequest request) {
		try {
			StorageUtils.getRecordingFolder(context);
		} catch (Exception e) {
			Log.e("RecordStorage", "init", e);
		}
	}
}
