/*
 * Walks the adapter's rows and deletes each one through DeleteRecordListener.delete, reading the
 * checkbox at click time.
 */
package obviren.allcall;

import android.content.DialogInterface;
import android.widget.CheckBox;

/**
 * Deletes every record of the legacy list, locked ones only when the checkbox is ticked.
 */
final class DeleteAllListener implements DialogInterface.OnClickListener {
	private final Main main;
	private final CheckBox deleteLocked;

	DeleteAllListener(Main main, CheckBox deleteLocked) {
		this.main = main;
		this.deleteLocked = deleteLocked;
	}

	public void onClick(DialogInterface dialog, int which) {
		RecordAdapter adapter = main.getRecordAdapter();
		// From the end, so that removing a row moves none still to come.
		for (int i = adapter.getCount() - 1; i >= 0; i--) {
			CallRecord record = adapter.getItem(i);
			// Locked rows are skipped before delete is called. The first failed delete stops the
			// walk: rows already deleted stay gone and the rest stay in place.
			if ((!record.locked || deleteLocked.isChecked()) && !DeleteRecordListener.delete(main, adapter, record)) {
				break;
			}
		}
	}
}
