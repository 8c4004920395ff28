package obviren.allcall;

import android.content.Context;
import android.util.Log;

import com.google.ads.d_2;

/**
 * Prepares the recording folder for the legacy screens.
 */
final class RecordStorage {
	static void init(Context context, d_2 request) {
		try {
			StorageUtils.getRecordingFolder(context);
		} catch (Exception e) {
			Log.e("RecordStorage", "init", e);
		}
	}
}
