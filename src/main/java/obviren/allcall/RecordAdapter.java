/*
 * setDatabase rebuilds the rows from the folder's file names. It looks up each number's contact
 * name through a cache kept for the adapter's life and takes the lock flags from the database.
 * getView then draws each row from its CallRecord.
 */
package obviren.allcall;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeSet;

/**
 * The legacy list's rows: the recordings of the recording folder, newest first, with their locks.
 */
final class RecordAdapter extends ArrayAdapter<CallRecord> {
	private final ContactNameCache contactNames = new ContactNameCache();

	RecordAdapter(Context context) {
		super(context, R.layout.main_item);
	}

	/**
	 * Reloads the rows; a name that is no yyMMddHHmmss, direction and number is passed over.
	 */
	void setDatabase(RecordDatabase database) {
		// Cleared first, so a reload replaces the rows instead of adding to them.
		clear();
		try {
			// list() gives null when the folder can't be read. The sort then throws, the outer
			// catch logs it and the list stays empty.
			String[] names = StorageUtils.getRecordingFolder(getContext()).list();
			TreeSet<String> locked = database.getLockedFiles();
			// Locale.US keeps the digit pattern parsing the same whatever the device locale.
			SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
			// Names begin with the timestamp, so reverse string order puts the newest first:
			// 241107090000i5550001.3gp comes before 241106090000i5550002.3gp.
			Arrays.sort(names, Collections.reverseOrder());
			for (String name : names) {
				int dot = name.indexOf('.');
				try {
					CallRecord record = new CallRecord();
					record.fileName = name;
					// Position 12 holds the direction letter. For 241107090000i5550001.3gp the dot
					// is at 20 and the number is 5550001. A name with no dot gives -1 here and
					// throws into the catch below.
					record.number = name.substring(13, dot);
					record.name = contactNames.getContactName(getContext(), record.number);
					record.date = DateUtils.formatDateTime(getContext(), format.parse(name.substring(0, 12)).getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
					record.locked = locked.contains(name);
					add(record);
				} catch (Exception e) {
					// A bad name costs only its own row; the loop goes on.
					Log.d("RecordAdapter", "not a recording: " + name);
				}
			}
		} catch (Exception e) {
			Log.e("RecordAdapter", "setDatabase", e);
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row view is refilled rather than inflated again.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.main_item, parent, false);
		}
		CallRecord record = getItem(position);
		((TextView) view.findViewById(R.id.text_name)).setText(record.name);
		((TextView) view.findViewById(R.id.text_number)).setText(record.number);
		((TextView) view.findViewById(R.id.text_dt)).setText(record.date);
		// INVISIBLE rather than GONE keeps the icon's space, so unlocked rows lay out like locked
		// ones.
		view.findViewById(R.id.icon_lock).setVisibility(record.locked ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
