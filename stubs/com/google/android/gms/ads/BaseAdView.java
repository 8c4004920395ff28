// Stand-in for the Mobile Ads SDK's ad view: a plain empty view of the banner's height that loads
// nothing from a network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {
    private static final String TAG = "AdView";
    private String adUnitId;

    BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        setMinimumHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    /**
     * Only logs, even with no unit id or size set; the SDK fetches an ad and throws when either is
     * missing.
     */
    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd " + adUnitId + (request.location != null ? " with location" : ""));
    }

    public void destroy() {
        Log.d(TAG, "destroy " + adUnitId);
    }
}
