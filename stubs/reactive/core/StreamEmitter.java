// Stand-in for the reactive library's emitter: hands on to RxJava 2's ObservableEmitter.
package reactive.core;

import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Cancellable;

public final class StreamEmitter<T> {
    private final ObservableEmitter<T> emitter;

    StreamEmitter(ObservableEmitter<T> emitter) {
        this.emitter = emitter;
    }

    public void emit(T value) {
        emitter.onNext(value);
    }

    public void complete() {
        emitter.onComplete();
    }

    public void setCancellable(Cancellable cancellable) {
        emitter.setCancellable(cancellable);
    }
}
