/*
 * Shows a banner ad as a settings entry by adding an ad view under the preference's standard view
 * and loading it right away. When location permission is held, the request carries the device's
 * last known passive location.
 */
package obviren.allcall.settings;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

import permission.PermissionUtils;

public class AdPreference extends Preference {
    private static final String TAG = AdPreference.class.getSimpleName();

    public AdPreference(Context context) {
        super(context);
    }

    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        try {
            if (PermissionUtils.hasLocationPermission(getContext())) {
                LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                // getLastKnownLocation returns a stored fix without requesting updates. It can be
                // null, and then no location is sent.
                Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (location != null) {
                    builder.setLocation(location);
                }
            }
        } catch (SecurityException ex) {
            // A SecurityException, such as from permission being revoked after the check, only
            // drops the location from the request.
            Log.e(TAG, "Location", ex);
        }
        return builder.build();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // A new ad view is created and loaded each time the preference's view is created.
        ViewGroup viewGroup = (ViewGroup) super.onCreateView(parent);
        BaseAdView adView = new AdView(getContext());
        adView.setAdUnitId("YOUR_SETTINGS_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        viewGroup.addView(adView);
        adView.loadAd(buildAdRequest());
        return viewGroup;
    }

}
