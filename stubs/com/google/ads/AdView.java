// Stand-in for the old AdMob SDK's ad view, used by the legacy Main screen: a plain empty view of
// the banner's height that loads nothing from a network.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private static final String TAG = "AdView";
    private final String adUnitId;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        this.adUnitId = adUnitId;
        setMinimumHeight((int) (size.heightDp * getResources().getDisplayMetrics().density));
    }

    /**
     * Only logs the request, unlike the SDK, which fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd " + adUnitId + " test devices " + request.testDevices + (request.location != null ? " with location" : ""));
    }

    public void destroy() {
        Log.d(TAG, "destroy " + adUnitId);
    }
}
