/*
 * A plain holder that RecordAdapter fills from one file name.
 */
package obviren.allcall;

/**
 * One recording in the legacy list.
 */
final class CallRecord {
	String fileName;
	String number;
	String name;
	String date;
	boolean locked;
}
