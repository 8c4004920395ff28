/*
 * Turns purchase callbacks into an RxJava stream. The first subscriber to the shared source
 * registers a PurchaseUpdateListener. Updates that differ from the stored list are cached and
 * emitted. When the last subscriber leaves, the listener is released and cleared. Each subscriber
 * to purchaseStream gets the cached list first, if there is one, and then live updates.
 */
package app.billing;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * A repository without a separate data source. The listener serves as the real-time data source
 * from the Google Play Billing SDK.
 */

public class PurchaseRepository {

	private final Context context;

	/**
	 * Set while the shared source has subscribers, and null otherwise.
	 */
	private PurchaseUpdateListener listener;

	private final Observable<List<Purchase>> sharedPurchases;

	private final Observable<List<Purchase>> purchaseStream;
	/**
	 * The last list emitted. It is null until the first update and is kept after unsubscribing, so
	 * later subscribers still receive it.
	 */
	private List<? extends Purchase> purchases;

	public PurchaseRepository(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		this.context = context;

		Observable<List<Purchase>> source = Observable.create(emitter -> subscribe(this, emitter));
		// share() keeps one upstream subscription, and so one listener, for all current
		// subscribers. It subscribes upstream again after every subscriber has left.
		sharedPurchases = source.share();
		// Joins the shared stream to the last stored purchase list.
		purchaseStream = sharedPurchases.startWith(Observable.create(emitter -> emitCachedPurchases(this, emitter)));
	}

	private static final void subscribe(PurchaseRepository repository, ObservableEmitter emitter) {
		Intrinsics.checkNotNullParameter(repository, "repository");
		Intrinsics.checkNotNullParameter(emitter, "emitter");
		Log.d(RepositoryTag.getTag(), "subscribed");
		repository.setListener(new PurchaseUpdateListener(repository.context, purchases -> onPurchasesUpdated(repository, emitter, purchases)));
		emitter.setCancellable(() -> unsubscribe(repository));
	}

	private static final void onPurchasesUpdated(PurchaseRepository repository, ObservableEmitter emitter, List<? extends Purchase> purchases) {
		Intrinsics.checkNotNullParameter(repository, "repository");
		Intrinsics.checkNotNullParameter(emitter, "emitter");
		// Skips a list equal to the cached one, for example a repeated callback carrying the same
		// purchases.
		if (!Intrinsics.areEqual(repository.purchases, purchases)) {
			repository.purchases = purchases;
			emitter.onNext(purchases);
		}
	}

	private static final void unsubscribe(PurchaseRepository repository) {
		Intrinsics.checkNotNullParameter(repository, "repository");
		Log.d(RepositoryTag.getTag(), "unsubscribed");
		PurchaseUpdateListener listener = repository.getListener();
		if (listener != null) {
			listener.release();
		}

		repository.setListener(null);
	}

	private static final void emitCachedPurchases(PurchaseRepository repository, ObservableEmitter emitter) {
		Intrinsics.checkNotNullParameter(repository, "repository");
		Intrinsics.checkNotNullParameter(emitter, "emitter");
		List<? extends Purchase> cached = repository.purchases;
		if (cached != null) {
			emitter.onNext(cached);
		}

		// Completing here lets startWith move on to the shared live stream.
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
