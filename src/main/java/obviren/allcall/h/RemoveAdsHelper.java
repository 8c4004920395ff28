/*
 * Starts the remove-ads in-app purchase: it logs a start_remove_ads analytics event, then asks the
 * listener to launch the purchase flow for that product.
 */
package obviren.allcall.h;

import android.app.Activity;

import app.billing.PurchaseUpdateListener;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class RemoveAdsHelper {

    public static final void purchaseRemoveAds(final PurchaseUpdateListener listener, final Activity activity) {
        FirebaseAnalytics.getInstance(activity.getApplicationContext())
                .logEvent("start_remove_ads", null);
        listener.launchPurchaseFlow(activity, "remove_ads", "inapp");
    }
}
