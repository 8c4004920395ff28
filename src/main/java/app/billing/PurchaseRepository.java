package app.billing;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Repository tanpa data source terpisah. Listener bertindak sebagai data source real time
 * dari Google Play Billing SDK.
 */

public class PurchaseRepository {

	private final Context context;

	private PurchaseUpdateListener listener;

	private final Observable<List<Purchase>> sharedPurchases;

	private final Observable<List<Purchase>> purchaseStream;
	private List<? extends Purchase> purchases;

	public PurchaseRepository(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		this.context = context;


		PurchaseRepository i = this;
		// Each subscription to this source installs its own listener in the field, and cancelling
		// releases it.
		Observable<List<Purchase>> source = Observable.create(emitter -> subscribe(i, emitter));
		sharedPurchases = source.share();
		// Menggabungkan aliran bersama dengan daftar pembelian terakhir yang tersimpan.
		purchaseStream = sharedPurchases.startWith(Observable.create(emitter -> emitCachedPurchases(i, emitter)));
	}

	/**
	 * Runs once per source subscription: it pushes listener updates to this emitter and releases
	 * the listener on cancel.
	 */
	private static final void subscribe(PurchaseRepository this$0, ObservableEmitter emitter) {
		Intrinsics.checkNotNullParameter(this$0, "this$0");
		Intrinsics.checkNotNullParameter(emitter, "emitter");
		String tag = RepositoryTag.getTag();
		Log.d(tag, "subscribed");
		this$0.setListener(new PurchaseUpdateListener(this$0.context,  purchases -> onPurchasesUpdated(this$0, emitter,  purchases)));
		emitter.setCancellable(() -> unsubscribe(this$0));
	}

	private static final void onPurchasesUpdated(PurchaseRepository this$0, ObservableEmitter emitter, List<? extends Purchase> purchases) {
		Intrinsics.checkNotNullParameter(this$0, "this$0");
		Intrinsics.checkNotNullParameter(emitter, "$emitter");
		// Only a changed list is cached and emitted, so repeated identical updates are dropped.
		if (!Intrinsics.areEqual(this$0.purchases, purchases)) {
			this$0.purchases = purchases;
			emitter.onNext(purchases);
		}
	}

	private static final void unsubscribe(PurchaseRepository this$0) {
		Intrinsics.checkNotNullParameter(this$0, "this$0");
		String tag = RepositoryTag.getTag();
		Log.d(tag, "unsubscribed");
		PurchaseUpdateListener listener = this$0.getListener();
		if (listener != null) {
			listener.release();
		}

		// Cleared after release, so getListener returns null until the next subscription.
		this$0.setListener(null);
	}

	/**
	 * This is the prefix before the shared stream. It replays the last cached list, if there is
	 * one, and then completes.
	 */
	private static final void emitCachedPurchases(PurchaseRepository this$0, ObservableEmitter emitter) {
		Intrinsics.checkNotNullParameter(this$0, "this$0");
		Intrinsics.checkNotNullParameter(emitter, "em");
		// The cache stays null until the first update, so an early subscriber gets nothing
		// replayed.
		List<? extends Purchase> cached = this$0.purchases;
		if (cached != null) {
			emitter.onNext(cached);
		}

		emitter.onComplete();
	}

	public final PurchaseUpdateListener getListener() {
		return this.listener;
	}

	public final void setListener(PurchaseUpdateListener listener) {
		this.listener = listener;
	}

	public final Observable<List<Purchase>> getPurchaseStream() {
		return this.purchaseStream;
	}



}
