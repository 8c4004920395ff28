/*
 * The listener holds one record for a confirm dialog, while the static delete is shared with the
 * delete-all and delete-selected listeners.
 */
package obviren.allcall;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

/**
 * Deletes one record of the legacy list once the user confirms.
 */
final class DeleteRecordListener implements DialogInterface.OnClickListener {
	private final Main main;
	private final CallRecord record;
	private final RecordAdapter adapter;

	DeleteRecordListener(Main main, CallRecord record, RecordAdapter adapter) {
		this.main = main;
		this.record = record;
		this.adapter = adapter;
	}

	public void onClick(DialogInterface dialog, int which) {
		delete(main, adapter, record);
	}

	/**
	 * Deletes the record's file and lock, then its row. A failure is shown and gives false.
	 */
	static boolean delete(Main main, RecordAdapter adapter, CallRecord record) {
		try {
			File file = new File(StorageUtils.getRecordingFolder(main), record.fileName);
			// The file goes first. If it stays, the lock and the row are kept too, so the list
			// still matches the folder.
			if (!file.delete()) {
				Toast.makeText(main, "Can't delete file " + file.getPath(), Toast.LENGTH_LONG).show();
				return false;
			}
			if (record.locked) {
				main.recordStore.unlock(record.fileName);
			}
			// The row is removed last, only once the file and its lock are gone.
			adapter.remove(record);
			return true;
		} catch (Exception e) {
			// Any exception, including one from finding the folder, is shown by its message.
			Toast.makeText(main, e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
	}
}
