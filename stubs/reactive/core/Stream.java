// Stand-in for the reactive library the app was built with: a thin adapter that hands on to
// RxJava 2's Observable.
package reactive.core;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import reactive.core.disposable.Subscription;

public final class Stream<T> {
    private final Observable<T> observable;

    private Stream(Observable<T> observable) {
        this.observable = observable;
    }

    public interface Source<T> {
        void subscribe(StreamEmitter<T> emitter);
    }

    public static <T> Stream<T> create(Source<T> source) {
        return new Stream<>(Observable.create(emitter -> source.subscribe(new StreamEmitter<>(emitter))));
    }

    public Stream<T> share() {
        return new Stream<>(observable.share());
    }

    /** Emits everything of first, then what this stream emits. */
    public Stream<T> startWith(Stream<T> first) {
        return new Stream<>(observable.startWith(first.observable));
    }

    public Subscription subscribe(Consumer<? super T> onNext) {
        return new Subscription(observable.subscribe(onNext));
    }
}
