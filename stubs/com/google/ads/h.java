// Stand-in for the old AdMob SDK's ad view, used by the legacy Main screen: a plain empty view of
// the banner's height that loads nothing from a network.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public final class h extends FrameLayout {
    private static final String TAG = "AdView";
    private final String adUnitId;

    public h(Activity activity, g size, String adUnitId) {
        super(activity);
        this.adUnitId = adUnitId;
        setMinimumHeight((int) (size.heightDp * getResources().getDisplayMetrics().density));
    }

    /** Loads an ad. */
    public void a(d_2 request) {
        Log.d(TAG, "loadAd " + adUnitId + " test devices " + request.testDevices + (request.location != null ? " with location" : ""));
    }

    /** Destroys the view. */
    public void a() {
        Log.d(TAG, "destroy " + adUnitId);
    }
}
