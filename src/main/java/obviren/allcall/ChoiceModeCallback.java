/*
 * Routes each menu item of the action mode to Main, which does the work on the checked rows.
 */
package obviren.allcall;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

/**
 * The legacy list's action mode for checked records: delete, lock or unlock, and send to.
 */
final class ChoiceModeCallback implements AbsListView.MultiChoiceModeListener {
	private final Main main;

	ChoiceModeCallback(Main main) {
		this.main = main;
	}

	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.context, menu);
		return true;
	}

	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// The menu built in onCreateActionMode never changes, so nothing needs updating.
		return false;
	}

	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_delete:
			// The confirm dialog's listener does the deleting and ends the mode, so the mode stays
			// open here.
			main.showDeleteDialog(mode);
			return true;
		case R.id.menu_item_lock:
			main.toggleLockSelected();
			// Redraws the rows so that each lock icon matches the new state.
			main.getRecordAdapter().notifyDataSetChanged();
			return true;
		case R.id.menu_item_send_to:
			main.shareSelectedRecordings();
			return true;
		default:
			// Any other item is reported as not handled.
			return false;
		}
	}

	public void onDestroyActionMode(ActionMode mode) {
	}

	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
	}
}
