/*
 * Shows the list of call recordings and lets the user play, share, lock or delete them, or open
 * the caller's contact. The list adapter holds the items. A multi-choice action mode and
 * forEachChecked route each action to the checked file rows, while RecordDatabase keeps the lock
 * state, which is cleared whenever a locked file is deleted. onStart reloads the list and then
 * asks for the audio, phone-state or contacts permissions, and each permission result triggers
 * another reload. A purchase stream decides whether an AdHelper is attached to the adapter, and
 * the ad slot position survives recreation through the saved instance state.
 */
package obviren.allcall.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import obviren.allcall.BaseListActivity;
import obviren.allcall.AdHelper;
import obviren.allcall.R;
import obviren.allcall.RecordDatabase;
import obviren.allcall.StorageUtils;
import obviren.allcall.settings.SettingsActivity;
import obviren.allcall.h.AdsBillingHolder;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.MobileAds;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import permission.PermissionHelper;
import permission.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseListActivity 
{
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Kept so onRequestPermissionsResult can pass the result back to the helper that made the
	 * request; it is null until a request has been made.
	 */
	private PermissionHelper permissionRequest;
	private RecordDatabase recordDb;
	/**
	 * Disposed in onDestroy so the purchase callback stops reloading the adapter once the activity
	 * is gone.
	 */
	private Disposable purchaseSubscription;
	/**
	 * Null while purchases exist; otherwise this is the ad source handed to the adapter.
	 */
	private AdHelper adHelper;

	/**
	 * Enables long-press multi-selection with a contextual action bar whose menu comes from
	 * R.menu.context; each action works on the file rows that are checked when it is tapped.
	 */
	private void configureChoiceMode()
	{
		final ListView listView = getListView();
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
		{
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
			{
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				// Returning false reports the menu as unchanged, so it is built only once, in
				// onCreateActionMode.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				final CallListAdapter adapter = getRecordAdapter();
				
				switch (item.getItemId())
				{
					case R.id.menu_item_delete:
						deleteSelected(mode);
						return true;
						
					case R.id.menu_item_lock:
						// toggleLock changes the lock state on the items themselves, so the
						// adapter must be told to redraw the rows.
						toggleLock();
						adapter.notifyDataSetChanged();
						return true;
						
					case R.id.menu_item_send_to:
						sendToSelected();
						return true;
						
					case R.id.menu_item_open_contact:
						// The callback returns false, so forEachChecked stops after the first
						// checked file and only that caller's contact is shown.
						forEachChecked(new Function<CallItem, Boolean>()
						{
							@Override
							public Boolean apply(CallItem item)
							{
								openContact(item);
								return false;
							}
						});
						
						return true;

					default:
						break;
				}
				return false;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
			}
		});
	}

	/**
	 * Asks for confirmation before deleting the checked files. Locked files are kept unless the
	 * extra checkbox is ticked. That checkbox is added to the dialog only when at least one locked
	 * file is checked; otherwise it stays out of the dialog and unchecked.
	 */
	private void deleteSelected(final ActionMode mode)
	{
		final CallListAdapter adapter = getRecordAdapter();
		final ListView listView = getListView();
		final SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
		
		// Count the checked locked and unlocked files
		final int counts[] = new int[] { 0, 0 };
		// An array is used because the anonymous callback can only change captured state through a
		// final reference; slot 0 counts locked files and slot 1 unlocked ones.
		forEachChecked(new Function<CallItem, Boolean>()
		{
			@Override
			public Boolean apply(CallItem item)
			{
				if (item.locked)
					counts[0]++;
				else
					counts[1]++;
				return true;
			}
		});
		final int lockedFiles = counts[0];
		final int normalFiles = counts[1];
		
		final Resources r = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.delete);
		
		// The message states only the unlocked count. For example, 3 checked files with 1 locked
		// show 2 here and 1 on the checkbox.
		builder.setMessage(String.format(r.getString(R.string.records_will_be_deleted), normalFiles));
		
		final CheckBox lockCheckBox = new CheckBox(this);
		if (lockedFiles != 0)
		{
			lockCheckBox.setText(String.format(r.getString(R.string.locked_records_will_be_deleted), lockedFiles));
			builder.setView(lockCheckBox);
		}
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	try
				{
	            	boolean alsoDeleteLocked = lockCheckBox.isChecked();
	
					// Add checked items to the list
					final ArrayList<CallItem> itemToDelete = new ArrayList<CallItem>(checkedItemPositions.size());
					forEachChecked(new Function<CallItem, Boolean>()
					{
						@Override
						public Boolean apply(CallItem item)
						{
							// An item is kept if it is unlocked, or if it is locked and the user
							// opted in.
							if (!item.locked || alsoDeleteLocked)
								itemToDelete.add(item);
							return true;
						}
					});

			    	File recordingsFolder = StorageUtils.getRecordingFolder(MainActivity.this);
					
					boolean errorsOccurred = false;
					int deleted = 0;
			    	// Deletion stops at the first file that cannot be removed. Files deleted
			    	// before it stay gone and are already removed from the adapter, and the
			    	// success toast is skipped.
			    	for(CallItem item : itemToDelete)
			    	{
					    File audioFile = new File(recordingsFolder, item.fileName);
						String path = audioFile.getPath();
						
						if (!audioFile.delete())
						{
							Toast.makeText(MainActivity.this, "Can't delete file " + path, Toast.LENGTH_LONG).show();
							errorsOccurred = true;
							break;
						}
						deleted++;
						
						// Clearing the lock record stops the database from holding an entry for a
						// file that no longer exists.
						if (item.locked)
							recordDb.unlock(item.fileName);
					    adapter.remove(item);
			    	}

					if (!errorsOccurred)
						Toast.makeText(MainActivity.this, String.valueOf(deleted) + " record(s) deleted", Toast.LENGTH_LONG).show();
					
					// Ends the action mode and clears the selection; an exception thrown earlier
					// skips this step.
					mode.finish();
				}
				catch (Exception e)
				{
					Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}

            }
        });
		
		builder.setNegativeButton(android.R.string.cancel, null);
		
		builder.create().show();
	}

	/**
	 * Runs action on each checked row whose item is a file, in the order the SparseBooleanArray
	 * stores positions, and stops as soon as action returns false. Positions recorded as unchecked
	 * are skipped. Any exception thrown by the action or the adapter is logged and ends the loop
	 * without reaching the caller.
	 */
	private void forEachChecked(Function<CallItem, Boolean> action)
	{
		final CallListAdapter adapter = getRecordAdapter();
		final ListView listView = getListView();
		final SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
		try
		{
			// Run the action on each checked file item until it returns false
			for(int i = 0; i < checkedItemPositions.size(); i++)
			{
				if (checkedItemPositions.valueAt(i))
				{
					CallItem item = adapter.getItem(checkedItemPositions.keyAt(i));
					if (item.type == CallItem.ItemType.File)
					{
						if (!action.apply(item))
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "enumerateCheckedFiles", e);
		}
	}

	/**
	 * Requests at most one permission group per call. Audio recording and phone state come first;
	 * contacts are asked for only once those are granted and the list holds calls with names. The
	 * pref key records that a group has been asked for, so firstTry is true only on the first
	 * request for that group.
	 */
	private void requestPermissionsIfNeeded()
	{
		Context appCtx = getApplicationContext();
		String[] permissions = null;
		int nameResId = 0;
		int descResId = 0;
		String pref = null;

		// Check permissions
		if (!PermissionUtils.hasPermission(appCtx, "android.permission.RECORD_AUDIO") || !PermissionUtils.hasPermission(appCtx, "android.permission.READ_PHONE_STATE"))
		{
			permissions = new String[] { "android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE" };
			nameResId = R.string.permission_rationale_record_title;
			descResId = R.string.permission_rationale_record;
			pref = "PrefRecordRationalShown";
		}
		else if (getRecordAdapter().hasNamedCalls() && !PermissionUtils.hasPermission(appCtx, "android.permission.READ_CONTACTS"))
		{
			permissions = new String[] { "android.permission.READ_CONTACTS" };
			nameResId = R.string.app_name;
			descResId = R.string.permission_rationale_contacts;
			pref = "PrefContactsRationalShown";
		}

		if (permissions != null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
			boolean firstTry = !prefs.getBoolean(pref, false);

			permissionRequest = new PermissionHelper(this, 1, permissions, nameResId, descResId, firstTry);
			permissionRequest.request();

			// The flag is written after the request starts, so every later call for the same group
			// sees firstTry as false.
			if (firstTry)
			{
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean(pref, true);
				ed.apply();
			}
		}
	}

	/**
	 * The first checked file decides the direction for the whole selection, and the opposite of
	 * its state is applied to all. For example, checked rows that are unlocked, locked, unlocked
	 * give lock=true: the second row already matches and is skipped, and the other two are locked
	 * in the database and in memory.
	 */
	private void toggleLock()
	{
		forEachChecked(new Function<CallItem, Boolean>()
		{
			private boolean lock;
			private boolean firstTime = true;

			@Override
			public Boolean apply(CallItem item)
			{
				if (firstTime)
				{
					lock = !item.locked;
					firstTime = false;
				}

				if (lock != item.locked)
				{
					if (lock)
						recordDb.lock(item.fileName);
					else
						recordDb.unlock(item.fileName);

					item.locked = lock;
				}

				return true;
			}
		});
	}

	/**
	 * Opens the contacts app on the item's number, which shows the contact or offers to create
	 * one; any failure is only logged.
	 */
	private void openContact(CallItem item)
	{
		try
		{
			Intent contactsIntent = new Intent();
			contactsIntent.setAction(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
			contactsIntent.setData(Uri.fromParts("tel", item.number, null));
			contactsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(contactsIntent);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "openContact", t);
		}
	}

	/**
	 * Hands the recording to an external player through a content URI from the app's FileProvider
	 * and grants that player read access. path starts empty so the error toast still has a value
	 * if the failure happens before path is set.
	 */
	private void playBack(CallItem item)
	{
		String path = "";
		try
		{
			File rec = StorageUtils.getRecordingFolder(this);
			File audioFile = new File(rec, item.fileName);
			path = audioFile.getPath();
			Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", audioFile);
			Intent playbackIntent = new Intent(Intent.ACTION_VIEW);
			playbackIntent.setDataAndType(fileUri, "audio/*");
			playbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(playbackIntent);
		}
		catch (Exception e)
		{
			Log.e(TAG, "playBack", e);
			Toast.makeText(this, "Can't playback file " + path, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shares every checked recording in one ACTION_SEND_MULTIPLE intent through a chooser. The
	 * text extra gets one line per file with the contact name, number and date, followed by a
	 * fixed signature line.
	 */
	private void sendToSelected()
	{
		try
		{
			final Intent sendTo = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sendTo.setType("audio/3gp");
			
			final StringBuilder names = new StringBuilder();
			final File folder = StorageUtils.getRecordingFolder(this);
							    
		    final ArrayList<Uri> files = new ArrayList<Uri>();
		    forEachChecked(new Function<CallItem, Boolean>()
			{
				@Override
				public Boolean apply(CallItem item)
				{
					names.append(item.contactName).append(' ').append(item.number).append(' ').append(item.dateText).append('\n');

					File audioFile = new File(folder, item.fileName);
					Uri audioUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", audioFile);
				    files.add(audioUri);
					return true;
				}
			});
			
			sendTo.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			sendTo.putExtra(Intent.EXTRA_TEXT, names.append("\nRecorded by AllCallRecorder").toString());
			sendTo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(sendTo, getString(R.string.item_send_to)));
		}
		catch (Throwable t)
		{
			Log.e(TAG, "sendToSelected", t);
			Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Tapping a file row plays it. Permission, draw-over and accessibility rows open the matching
	 * system settings screen, and any other type does nothing.
	 */
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id)
	{
		CallItem item = getRecordAdapter().getItem(position);
		if (item != null)
		{
			Intent intent = null;
			CallItem.ItemType type = item.type;
			
			if (type == CallItem.ItemType.File)
				playBack(item);
			else if (type == CallItem.ItemType.Permission)
				intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
			else if (type == CallItem.ItemType.DrawOver)
				intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", getPackageName(), null));
			else if (type == CallItem.ItemType.Accessibility)
				intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

			if (intent != null)
				startActivity(intent);
		}
	}

	/**
	 * The adapter is set in onCreate, so this cast holds for the activity's lifetime.
	 */
	public CallListAdapter getRecordAdapter()
	{
		return (CallListAdapter)super.getListAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set layout
		setContentView(R.layout.main);
		
		// Init AdMob
        MobileAds.initialize(this, initializationStatus -> Log.d(TAG, "Initialized"));
		
		recordDb = new RecordDatabase(this);

		// Migrate old location setting
		StorageUtils.migrateLocationSetting(getApplicationContext());
		
		// Fill ad position
		int defaultAdPosition = savedInstanceState != null ? savedInstanceState.getInt("DefaultAdPos") : (int)(Math.random() * 10);
		
		// Create record list
		setListAdapter(new CallListAdapter(this, defaultAdPosition));
		
		configureChoiceMode();

		purchaseSubscription = AdsBillingHolder.INSTANCE.getPurchaseStream().subscribe(purchases ->
		{
			Log.d(TAG, "purchases " + purchases);

			boolean hasPurchases = purchases != null && purchases.size() > 0;
			// The XOR is true only when the ad state must change: purchases exist while an
			// AdHelper is attached, or no purchases exist while none is attached. In that case the
			// helper is dropped or created and the list is rebuilt; later emissions with the same
			// state do nothing.
			if (hasPurchases ^ (adHelper == null))
			{
				adHelper = hasPurchases ? null : new AdHelper(MainActivity.this);
				
				getRecordAdapter().setAdProvider(adHelper);
				getRecordAdapter().reload(recordDb, true);
			}
		});
	}

	/**
	 * Ids 1, 2 and 3 are handled in onOptionsItemSelected, and the delete-all entry is added only
	 * when the list has rows.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		if (!getRecordAdapter().isEmpty())
			menu.add(Menu.NONE, 3, Menu.NONE, R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.more).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public void onDestroy()
	{
		getRecordAdapter().destroyAdViews();
		// The database is closed here, so any callback that uses recordDb must not run afterwards;
		// disposing the purchase subscription next stops the one that reloads from it.
		recordDb.close();

		purchaseSubscription.dispose();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 1:
			{
				// Start configuration dlg
				Intent configurationIntent = new Intent(this, SettingsActivity.class);
				startActivity(configurationIntent);

				if (adHelper != null)
					adHelper.release();
				break;
			}

			// Deletes every file row after confirmation, skipping locked ones unless the checkbox
			// is ticked; rows that are not files are never touched.
			case 3:
			{
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setIcon(android.R.drawable.ic_dialog_alert);
			    builder.setTitle(R.string.delete);
			    builder.setMessage(R.string.all_delete);

				final CheckBox lockCheckBox = new CheckBox(this);
			    lockCheckBox.setText(R.string.delete_locked);
				builder.setView(lockCheckBox);

			    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
	                	try
						{
	                		boolean alsoDeleteLocked = lockCheckBox.isChecked();
					    	File recordingsFolder = StorageUtils.getRecordingFolder(MainActivity.this);
							CallListAdapter adapter = getRecordAdapter();
	
							boolean errorsOccurred = false;
							int deleted = 0;
					    	for(int i = 0; i < adapter.getCount(); i++)
							{
					    		CallItem item = adapter.getItem(i);
								if (item.type == CallItem.ItemType.File && (!item.locked || alsoDeleteLocked))
								{
								    File audioFile = new File(recordingsFolder, item.fileName);
									String path = audioFile.getPath();

									if (!audioFile.delete())
									{
										Toast.makeText(MainActivity.this, "Can't delete file " + path, Toast.LENGTH_LONG).show();
										errorsOccurred = true;
										break;
									}
									deleted++;

									if (item.locked)
										recordDb.unlock(item.fileName);
									adapter.remove(item);
									// Removing a row shifts later rows down by one, so the index
									// steps back to check the row that moved into slot i. For
									// example, deleting row 2 of 5 makes the old row 3 the new row
									// 2.
									i--;
								}
							}

							if (!errorsOccurred)
								Toast.makeText(MainActivity.this, String.valueOf(deleted) + " record(s) deleted", Toast.LENGTH_LONG).show();
						}
						catch (Exception e)
						{
							Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
						}

		            }
		        });
			    builder.setNegativeButton(android.R.string.cancel, null);
			    builder.create().show();
				break;
			}

			// Opens the store page given by the URI only when some activity can handle the view
			// intent; otherwise the case is only logged.
			case 2:
			{
				Uri uri = Uri.parse("http://play.google.com/store/apps/dev?id=1000000000000000000");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				PackageManager packageManager = getPackageManager();
				List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
				boolean isIntentSafe = list.size() > 0;
				
				if (isIntentSafe)
					startActivity(intent);
				else
					Log.e(TAG, "No market app installed");
				break;
			}
		}
		
		// Returns false for every item, including the ones handled above.
		return false;
	}

	/**
	 * Passes the result to the helper that made the request and then reloads the list. If contacts
	 * access was denied, the adapter's contact lookup is reset before that reload.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (permissionRequest != null)
		{
			List<String> denied = permissionRequest.handleResult(requestCode, permissions, grantResults);
			for(String perm : denied)
				if (perm.equals("android.permission.READ_CONTACTS"))
				{
					getRecordAdapter().resetContactLookup();
					break;
				}

			getRecordAdapter().reload(recordDb, true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate so the ad stays in the same row after recreation.
		outState.putInt("DefaultAdPos", getRecordAdapter().getAdPosition());
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Reload before asking for permissions, because the contacts request depends on
		// hasNamedCalls() from the freshly loaded list.
		getRecordAdapter().reload(recordDb, false);
		
		requestPermissionsIfNeeded();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
