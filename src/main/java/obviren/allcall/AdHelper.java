/*
 * Each call builds a fresh request. It adds the device's last known location only while a context
 * is held and either location permission is granted. release() drops the context, so later
 * requests carry no location.
 */
package obviren.allcall;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

import permission.PermissionUtils;

/**
 * Builds the AdRequest that the main list's ad row loads. It holds the screen's context for the
 * location until release; after that requests go out without one.
 */
public class AdHelper {
  private static final String TAG = "AdHelper";
  private Context context;

  public AdHelper(Context context) {
    this.context = context;
  }

  public AdRequest createAdRequest() {
    AdRequest.Builder builder = new AdRequest.Builder();
    try {
      if (context != null && PermissionUtils.hasLocationPermission(context)) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The passive provider gives only a cached fix and may give null; the request then goes
        // without a location.
        Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (location != null) builder.setLocation(location);
      }
    } catch (SecurityException e) {
      // The request is still built, only without a location.
      Log.e(TAG, "Location", e);
    }
    return builder.build();
  }

  public void release() {
    context = null;
  }
}
