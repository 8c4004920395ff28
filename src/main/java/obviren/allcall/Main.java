/*
 * Shows recorded calls in a list backed by a RecordAdapter and a RecordDatabase. It turns taps,
 * context-menu picks and multi-select actions into playback, sharing, locking, deletion and
 * contact lookups. onCreate opens the database and sets the adapter, onStart hands the database to
 * the adapter and restores the last selected row, and onDestroy closes the database. Newer devices
 * select rows through a modal multi-choice callback, while older ones use a long-press context
 * menu; both paths read the adapter's items by list position. A banner ad is added to the main
 * layout when the activity is created.
 */
package obviren.allcall;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class Main extends BaseListActivity {
	/**
	 * Opened in onCreate, given to the adapter on each onStart and closed in onDestroy. Lock and
	 * unlock calls are made on it by the record's file name.
	 */
	RecordDatabase recordStore;
	/**
	 * Last row the user tapped or long-pressed. onStart restores it only while it is still below
	 * the adapter's count, so after the list shrinks the restore is skipped.
	 */
	private int selectedPosition = 0;
	private AdView adView;

	/**
	 * Counts the checked rows whose record is locked, so the message can report only the unlocked
	 * ones. With 5 rows checked and 2 of them locked, the message says 3 and the checkbox text
	 * says 2. The checkbox is added to the dialog only when locked rows exist, but it is always
	 * passed to the listener, where it then stays unchecked.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void showDeleteDialog(ActionMode mode) {
		RecordAdapter adapter = getRecordAdapter();
		SparseBooleanArray positions = getListView().getCheckedItemPositions();
		int lockedCount = 0;

		// The checked-position array can keep false entries for rows that were unchecked, so
		// valueAt is tested together with the lock flag.
		for (int i = 0; i < positions.size(); i++) {
			final CallRecord record = adapter.getItem(positions
					.keyAt(i));
			if (positions.valueAt(i) && record.locked) {
				lockedCount++;
			}
		}

		int count = getListView().getCheckedItemCount() - lockedCount;

		Resources resources = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.delete);
		builder.setMessage(String.format(resources
				.getString(R.string.records_will_be_deleted), count));

		CheckBox unlockCheckbox = new CheckBox(this);
		if (lockedCount != 0) {
			unlockCheckbox.setText(String.format(resources
					.getString(R.string.locked_records_will_be_deleted),
					lockedCount));
			builder.setView(unlockCheckbox);
		}

		builder.setPositiveButton(android.R.string.ok,
				new DeleteSelectedListener(this, unlockCheckbox, positions,
						adapter, mode));
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}

	private void playRecording(CallRecord record) {
		// Declared outside the try so the toast can name the path. It is still empty if the
		// recording folder lookup throws.
		String path = "";
		try {
			File dir = StorageUtils.getRecordingFolder(this);
			File file = new File(dir, record.fileName);
			path = file.getPath();
			Uri uri = Uri.fromFile(file);
			Intent playbackIntent = new Intent(Intent.ACTION_VIEW);
			playbackIntent.setDataAndType(uri, "audio/*");
			startActivity(playbackIntent);
		} catch (Exception e) {
			Toast.makeText(this, "Can't playback file " + path,
					Toast.LENGTH_LONG).show();
		}
	}

	private void openContact(CallRecord record) {
		try {
			// Asks the contacts app to show the contact for this number, or to offer to create
			// one. Any failure, such as no app handling the action, is ignored.
			Intent result = new Intent();
			result.setAction("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
			result.setData(Uri.fromParts("tel", record.number, null));
			startActivity(result);
		} catch (Throwable e) {
		}
	}

	private void shareRecording(CallRecord record) {
		try {
			File dir = StorageUtils.getRecordingFolder(this);
			String fileName = record.fileName;
			File file = new File(dir, fileName);
			// The stream URI is built by prefixing the file scheme to the plain path string.
			String path = "file://" + file.getPath();

			Intent share = new Intent(Intent.ACTION_SEND);
			// The text body is the name and number on one line, the date on the next, a blank
			// line, and then a fixed footer.
			StringBuilder about = new StringBuilder();
			about.append(record.name).append(" ");
			about.append(record.number).append("\n");
			about.append(record.date).append("\n");
			about.append("\n");
			about.append("Recorded by AllCallRecorder");
			share.putExtra(Intent.EXTRA_TEXT, about.toString());
			share.setType("audio/3gp");
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
			startActivity(share);
		} catch (Throwable e) {
			// Any failure, including no app accepting the share, is shown as a toast with the
			// exception message.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes the lock to the store first, then mirrors it on the in-memory record, then refreshes
	 * the list so the row redraws.
	 */
	private void lockRecord(CallRecord record) {
		RecordAdapter adapter = getRecordAdapter();
		recordStore.lock(record.fileName);
		record.locked = true;
		adapter.notifyDataSetChanged();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void enableMultiSelect() {
		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		list.setMultiChoiceModeListener(new ChoiceModeCallback(this));
	}

	/**
	 * Sends one stream URI per checked position, in key order; unchecked ones are passed over. The
	 * text gets one line per record, then the same footer as a single share.
	 */
	final void shareSelectedRecordings() {
		try {
			Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
			share.setType("audio/3gp");

			File dir = StorageUtils.getRecordingFolder(this);
			ArrayList<Uri> uris = new ArrayList<Uri>();
			SparseBooleanArray positions = getListView()
					.getCheckedItemPositions();
			RecordAdapter adapter = getRecordAdapter();

			StringBuilder about = new StringBuilder();

			for (int i = 0; i < positions.size(); i++) {
				if (!positions.valueAt(i)) {
					continue;
				}
				final CallRecord record = adapter.getItem(positions
						.keyAt(i));
				
				about.append(record.name).append(" ");
				about.append(record.number).append(" ");
				about.append(record.date).append("\n");
				
				String fileName = record.fileName;
				File file = new File(dir, fileName);
				Uri uri = Uri.fromFile(file);
				uris.add(uri);
			}

			about.append("\n");
			about.append("Recorded by AllCallRecorder");
			
			share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			share.putExtra(Intent.EXTRA_TEXT, about.toString());
			startActivity(share);
		} catch (Throwable e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The first checked row decides the direction. If that record is locked, every checked row is
	 * unlocked; otherwise every checked row is locked. At least one position must be checked for
	 * indexOfValue to find that first record.
	 */
	final void toggleLockSelected() {
		RecordAdapter adapter = getRecordAdapter();
		SparseBooleanArray positions = getListView().getCheckedItemPositions();

		boolean toLock = true;
		final CallRecord firstRecord = adapter.getItem(positions.keyAt(positions.indexOfValue(true)));
		if (firstRecord.locked) {
			toLock = false;
		}

		for (int i = 0; i < positions.size(); i++) {
			final CallRecord record = adapter.getItem(positions
					.keyAt(i));

			// Only checked records not already in the target state touch the store.
			if (positions.valueAt(i) && toLock != record.locked) {
				if (toLock) {
					recordStore.lock(record.fileName);
				} else {
					recordStore.unlock(record.fileName);
				}
				record.locked = toLock;
			}
		}
	}

	/**
	 * A tap both remembers the row for onStart and plays its recording.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		selectedPosition = position;
		RecordAdapter adapter = getRecordAdapter();
		CallRecord item = adapter.getItem(position);
		playRecording(item);
	}

	/**
	 * Both adapter getters return the same object. getRecordAdapter casts the base adapter, so
	 * only a RecordAdapter may be set as the list adapter.
	 */
	@Override
	public ListAdapter getListAdapter() {
		return getRecordAdapter();
	}

	public RecordAdapter getRecordAdapter() {
		return ((RecordAdapter) super.getListAdapter());
	}

	/**
	 * Item ids match those added in onCreateContextMenu: 100 plays, 101 deletes after
	 * confirmation, 102 locks, 103 unlocks, 104 shares and 105 opens the contact. Any other id
	 * does nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
				.getMenuInfo();

		RecordAdapter adapter = getRecordAdapter();
		CallRecord record = adapter.getItem(info.position);
		selectedPosition = info.position;

		final String fileName = record.fileName;

		switch (menuItem.getItemId()) {
		case 100:
			playRecording(record);
			break;
		case 101:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.sure_delete);
			// DeleteRecordListener receives the record and the adapter, and runs only when OK is
			// pressed.
			builder
					.setPositiveButton(android.R.string.ok,
							new DeleteRecordListener(this, record, adapter));
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.create().show();
			break;
		case 102:
			lockRecord(record);
			break;
		case 103:
			// Unlocking follows the same order as lockRecord: store first, then the record, then
			// the list refresh.
			recordStore.unlock(fileName);
			record.locked = false;
			adapter.notifyDataSetChanged();
			break;
		case 104:
			shareRecording(record);
			break;
		case 105:
			openContact(record);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);

		// Storage is initialised before any ad request exists, and again at the end of onCreate
		// with the built request.
		RecordStorage.init(getApplicationContext(), null);
		recordStore = new RecordDatabase(this);

		RecordAdapter adapter = new RecordAdapter(this);
		setListAdapter(adapter);

		// Older versions get a long-press context menu instead of multi-select.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			enableMultiSelect();
		} else {
			registerForContextMenu(getListView());
		}

		adView = new AdView(this, AdSize.BANNER,
				"YOUR_AD_UNIT_ID");

		// Add the ad view to the main layout
		LinearLayout ll = findViewById(R.id.mainLayout);
		ll.addView(adView);

		// The emulator is marked as a test device. The last location from the network provider is
		// attached to the request when one exists, and any error while reading it is swallowed so
		// the ad still loads.
		AdRequest request = new AdRequest();
		request.addTestDevice(AdRequest.TEST_EMULATOR);
		try {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location location = manager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				request.setLocation(location);
			}
		} catch (Throwable e) {
		}

		adView.loadAd(request);
		RecordStorage.init(this, request);
	}

	/** Creates the context menu items */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		RecordAdapter adapter = getRecordAdapter();
		CallRecord record = adapter.getItem(info.position);
		menu.setHeaderTitle(record.number + "\n" + record.date);
		menu.add(0, 100, 0, R.string.item_playback);
		menu.add(0, 105, 0, R.string.item_open_contact);
		menu.add(0, 104, 0, R.string.item_send_to);

		// A locked record is offered only Unlock, while an unlocked one gets Delete and Lock. A
		// locked record therefore cannot be deleted from this menu.
		if (record.locked) {
			menu.add(0, 103, 0, R.string.item_unlock);
		} else {
			menu.add(0, 101, 0, R.string.item_delete_record);
			menu.add(0, 102, 0, R.string.item_lock);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		RecordAdapter adapter = getRecordAdapter();

		// The delete-all entry is added only when the list holds records.
		if (!adapter.isEmpty()) {
			menu.add(0, 3, 0, R.string.delete).setIcon(
					android.R.drawable.ic_menu_delete); // delete all
		}

		menu.add(0, 1, 0, R.string.settings).setIcon(
				android.R.drawable.ic_menu_preferences); // settings
		menu.add(0, 2, 0, R.string.more).setIcon(
				android.R.drawable.ic_menu_help); // more

		return true;
	}

	@Override
	public void onDestroy() {
		// adView is checked for null before it is destroyed. The database is closed before the
		// base class teardown runs.
		if (adView != null) {
			adView.destroy();
		}
		recordStore.close();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// The delete-all dialog always shows the checkbox for locked records, and
		// DeleteAllListener reads it when OK is pressed.
		case 3:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.delete);
			builder.setMessage(R.string.all_delete);

			CheckBox unlockCheckbox = new CheckBox(this);
			unlockCheckbox.setText(R.string.delete_locked);
			builder.setView(unlockCheckbox);

			builder.setPositiveButton(android.R.string.ok,
					new DeleteAllListener(this, unlockCheckbox));
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.create().show();
			break;
		case 1:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		// Opens a store search for the publisher's apps.
		case 2:
			Uri uri = Uri.parse("market://search?q=pub:\"Example Studio\"");
			Intent about = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(about);
			break;
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter is given the database on every start, before the selection is restored.
		getRecordAdapter().setDatabase(recordStore);
		if (selectedPosition >= 0
				&& selectedPosition < getRecordAdapter().getCount()) {
			restoreSelection(selectedPosition);
		}
	}
}
