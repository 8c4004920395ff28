/*
 * Collects the checked records from the positions the list handed over, then deletes them one by
 * one through DeleteRecordListener.delete and closes the action mode.
 */
package obviren.allcall;

import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.widget.CheckBox;

import java.util.ArrayList;

/**
 * Deletes the checked records of the legacy list, locked ones only when the checkbox is ticked,
 * then ends the action mode.
 */
final class DeleteSelectedListener implements DialogInterface.OnClickListener {
	private final Main main;
	private final CheckBox deleteLocked;
	private final SparseBooleanArray positions;
	private final RecordAdapter adapter;
	private final ActionMode mode;

	DeleteSelectedListener(Main main, CheckBox deleteLocked, SparseBooleanArray positions, RecordAdapter adapter, ActionMode mode) {
		this.main = main;
		this.deleteLocked = deleteLocked;
		this.positions = positions;
		this.adapter = adapter;
		this.mode = mode;
	}

	public void onClick(DialogInterface dialog, int which) {
		// The rows are gathered first, since removing rows moves the positions.
		ArrayList<CallRecord> records = new ArrayList<CallRecord>();
		for (int i = 0; i < positions.size(); i++) {
			CallRecord record = adapter.getItem(positions.keyAt(i));
			// The array can hold false entries for rows that were checked and then unchecked, so
			// only true values count.
			if (positions.valueAt(i) && (!record.locked || deleteLocked.isChecked())) {
				records.add(record);
			}
		}
		for (CallRecord record : records) {
			if (!DeleteRecordListener.delete(main, adapter, record)) {
				// The first failure stops the deleting; records deleted before it stay deleted.
				break;
			}
		}
		// The mode ends even after a failure.
		mode.finish();
	}
}
