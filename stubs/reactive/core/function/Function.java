// Stand-in for the reactive library's function type: RxJava 2's Function under this name.
package reactive.core.function;

public interface Function<T, R> extends io.reactivex.functions.Function<T, R> {
}
