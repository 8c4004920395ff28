/*
 * Holds PurchaseRepository's simple class name as its logging tag.
 */
package app.billing;

public final class RepositoryTag {
	private static final String tag = PurchaseRepository.class.getSimpleName();

	public static final String getTag() {
		return tag;
	}
}
