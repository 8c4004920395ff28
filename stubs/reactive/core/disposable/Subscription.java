// Stand-in for the reactive library's subscription handle: hands on to RxJava 2's Disposable.
package reactive.core.disposable;

import io.reactivex.disposables.Disposable;

public final class Subscription {
    private final Disposable disposable;

    public Subscription(Disposable disposable) {
        this.disposable = disposable;
    }

    public void dispose() {
        disposable.dispose();
    }
}
