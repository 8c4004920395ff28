/*
 * Holds a logging tag: the simple class name of PurchaseUpdateListener.
 */
package app.billing;

public final class ListenerTag {
	private static final String tag = PurchaseUpdateListener.class.getSimpleName();

	public static final String getTag() {
		return tag;
	}
}
