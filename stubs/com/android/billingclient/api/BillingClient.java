// Stand-in for the Play Billing client. No store is reached and nothing can be bought: it answers
// unpaid. A purchase flow ends as cancelled; only a test's own call to setTestPurchases puts
// purchases in it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;

    public interface StateListener {
        void onSetupFinished(int responseCode);
    }

    public interface PurchasesListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    public interface ConsumeListener {
        void onConsumeResponse(int responseCode, String purchaseToken);
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private final PurchasesListener listener;

    public BillingClient(Context context, PurchasesListener listener) {
        this.listener = listener;
    }

    /** For tests only: sets what the account owns and tells connected clients, as a purchase would. */
    public static void setTestPurchases(Purchase... purchases) {
        owned.clear();
        Collections.addAll(owned, purchases);
        for (BillingClient client : new ArrayList<>(connected)) {
            client.listener.onPurchasesUpdated(OK, new ArrayList<>(owned));
        }
    }

    public void startConnection(StateListener stateListener) {
        connected.add(this);
        stateListener.onSetupFinished(OK);
    }

    public void endConnection() {
        connected.remove(this);
    }

    public List<Purchase> queryPurchases(String type) {
        return "inapp".equals(type) ? new ArrayList<>(owned) : new ArrayList<>();
    }

    public int launchBillingFlow(Activity activity, String sku, String type) {
        // Reports a cancellation at once, with no purchase screen, unlike Play Billing, which
        // shows the store's purchase flow and reports its outcome later.
        listener.onPurchasesUpdated(USER_CANCELED, null);
        return USER_CANCELED;
    }

    public void consumeAsync(String purchaseToken, ConsumeListener consumeListener) {
        int responseCode = ITEM_NOT_OWNED;
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase);
                responseCode = OK;
                break;
            }
        }
        // The listener runs before consumeAsync returns, unlike Play Billing, which answers
        // asynchronously.
        consumeListener.onConsumeResponse(responseCode, purchaseToken);
    }
}
