/*
 * Wraps a billing client so that one callback always receives the full list of in-app purchases.
 * The constructor builds the client with this object as its purchase listener and starts the
 * connection. A successful setup, every purchase update and every finished consume all end in the
 * same query and callback. Purchase flows and consumes go through that one client. Since the
 * client is made only once, release() closes it for good and a new listener is needed to connect
 * again.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Connects the billing client and reports the current in-app purchases to the callback once
 * connected, and again after a purchase flow or a consume. release() ends the connection.
 */
public class PurchaseUpdateListener implements BillingClient.PurchasesListener {

	public interface PurchasesCallback {
		void onPurchases(List<? extends Purchase> purchases);
	}

	private final BillingClient client;
	private final PurchasesCallback callback;

	public PurchaseUpdateListener(Context context, PurchasesCallback callback) {
		// Set before the connection starts, because the setup response calls reportPurchases,
		// which needs the callback.
		this.callback = callback;
		client = new BillingClient(context, this);
		client.startConnection(responseCode -> {
			Log.d(ListenerTag.getTag(), "billing setup " + responseCode);
			// A failed setup reports nothing; the callback first hears of purchases on a later
			// update or consume.
			if (responseCode == BillingClient.OK) {
				reportPurchases();
			}
		});
	}

	private void reportPurchases() {
		callback.onPurchases(client.queryPurchases("inapp"));
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		Log.d(ListenerTag.getTag(), "purchases updated " + responseCode);
		// Whatever the response code, a fresh query is reported, so the callback gets every
		// current purchase and not just the changed ones.
		reportPurchases();
	}

	public void launchPurchaseFlow(Activity activity, String sku, String type) {
		int responseCode = client.launchBillingFlow(activity, sku, type);
		Log.d(ListenerTag.getTag(), "purchase flow " + sku + " " + type + " " + responseCode);
	}

	public void consume(String token, BillingClient.ConsumeListener listener) {
		client.consumeAsync(token, (responseCode, outToken) -> {
			Log.d(ListenerTag.getTag(), "consumed " + outToken + " " + responseCode);
			// The caller's listener hears of the consume before the callback gets the new list.
			listener.onConsumeResponse(responseCode, outToken);
			reportPurchases();
		});
	}

	public void release() {
		client.endConnection();
	}
}
