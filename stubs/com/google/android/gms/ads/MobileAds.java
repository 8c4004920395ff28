// Stand-in for the Mobile Ads SDK: there is no ad network here, so initializing only reports
// completion.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete(String status);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once with a string, unlike the SDK's later InitializationStatus callback.
        listener.onInitializationComplete("ready");
    }
}
