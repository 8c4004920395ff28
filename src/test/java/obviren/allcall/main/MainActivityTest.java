/*
 * Robolectric tests drive MainActivity's list of call recordings. The list is built from files
 * written into the recording folder, locks stored through RecordDatabase, and names served by a
 * fake contacts provider that reads the contacts map. Each test first arranges permissions,
 * settings, files, locks and contacts, then builds the activity with a saved-state Bundle that
 * places the ad row, because the rows are read straight after setup. Actions are reached as a user
 * reaches them: list clicks, the contextual action mode through ListView internals, options-menu
 * items and the OK button of the latest dialog. Outcomes are read from the adapter, started
 * intents, toasts, files on disk, the lock table and shared preferences.
 */
package obviren.allcall.main;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import obviren.allcall.R;
import obviren.allcall.RecordDatabase;
import obviren.allcall.StorageUtils;
import obviren.allcall.main.CallItem.ItemType;
import obviren.allcall.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The runtime permissions the activity asks for first, as the permission test asserts; while
     * they are missing, a Permission prompt row leads the list.
     */
    private static final String[] RECORDING = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
    /**
     * A name is a yyMMddHHmmss time (the pattern the delete-after test builds a name with), then i
     * or o, which give the incoming or outgoing icon in the first test, then the number; this
     * recording is a day older, so it lists below NEWER.
     */
    private static final String OLDER = "240301100000i5551234.3gp";
    /**
     * Dated Mar 2 and outgoing, so it is row 0 and shows the outgoing icon.
     */
    private static final String NEWER = "240302110000o5559876.3gp";

    private Application app;
    private SharedPreferences prefs;
    private File folder;
    /**
     * Number-to-display-name entries that the Contacts provider answers from; a number with no
     * entry gets the unknownName text.
     */
    private final Map<String, String> contacts = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Resolved once per test, before any test changes file_location; record() and the path
        // assertions use this folder.
        folder = StorageUtils.getRecordingFolder(app);
        // The stub keeps owned purchases in a static list, so it is emptied here and every test
        // starts with nothing owned and the ad row shown.
        BillingClient.setTestPurchases();
        // Routes the activity's contact lookups to the Contacts provider below, so names come from
        // the contacts map.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
    }

    /** Grants what the list asks for, so that no prompt row leads. */
    private void grantAll() {
        shadowOf(app).grantPermissions(RECORDING);
        // Grants drawing over other apps, which removes the DrawOver prompt row.
        ShadowSettings.setCanDrawOverlays(true);
        // Lists the app's accessibility service as enabled, which removes the Accessibility prompt
        // row.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/obviren.allcall.CallAccessibilityService");
    }

    private File record(String name) throws IOException {
        File file = new File(folder, name);
        // The content does not matter, because rows are chosen by name, as the first test's
        // non-matching and hidden files show.
        Files.write(file.toPath(), "3gp".getBytes());
        return file;
    }

    private void lock(String name) {
        // Goes through the same RecordDatabase that the first test shows the activity reading
        // locks from; try-with-resources closes it again at once.
        try (RecordDatabase database = new RecordDatabase(app)) {
            database.lock(name);
        }
    }

    private Set<String> locked() {
        try (RecordDatabase database = new RecordDatabase(app)) {
            // Lets tests check that the delete and lock actions change the stored locks, not only
            // the rows.
            return database.getLockedFiles();
        }
    }

    /** Clicks a dialog's OK, whose listener runs from the main looper. */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click only queues the listener on the paused main looper; idling runs it, so
        // deletions and toasts exist before the caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<MainActivity> controller(int adPosition) {
        Bundle state = new Bundle();
        // Read back as the ad row's list index: the first test sets 1 and sees the ad between its
        // two recordings, and the purchase test sets 0.
        state.putInt("DefaultAdPos", adPosition);
        // setup(state) passes the bundle as saved state through create, start, restore,
        // post-create and resume, as if the activity were being recreated.
        return Robolectric.buildActivity(MainActivity.class).setup(state);
    }

    private MainActivity start(int adPosition) {
        return controller(adPosition).get();
    }

    private static ItemType type(MainActivity activity, int position) {
        return activity.getRecordAdapter().getItem(position).type;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Checks the rows and clicks an item of the action mode's menu. */
    private static void act(MainActivity activity, int itemId, int... positions) {
        ListView list = activity.getListView();
        // With no positions given, the rows checked by an earlier call stay checked; the lock and
        // open-contact tests rely on this in their second call.
        for (int position : positions) {
            list.setItemChecked(position, true);
        }
        // ListView wraps the activity's MultiChoiceModeListener in a private wrapper, and that
        // wrapper's mWrapped field holds the listener the activity set.
        AbsListView.MultiChoiceModeListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mMultiChoiceModeCallback"), "mWrapped");
        // The action mode started when the first row was checked; the later calls with no
        // positions show it is still open after an action has run.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        listener.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
    }

    private static void confirm(boolean deleteLocked) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog's view is a checkbox: ticked, the delete includes locked
        // recordings; unticked, it spares them.
        if (deleteLocked) {
            ((CheckBox) shadowOf(dialog).getView()).setChecked(true);
        }
        ok(dialog);
    }

    @Test
    public void listsRecordingsNewestFirstWithTheAdRow() throws Exception {
        grantAll();
        record(OLDER);
        record(NEWER);
        // Neither name fits the time, direction and number pattern, so neither becomes a row: two
        // recordings plus the ad make the count of 3.
        record("not-a-recording.3gp");
        record(".hidden");
        lock(OLDER);
        // Only NEWER's number has a contact, so OLDER falls back to the unknownName text.
        contacts.put("5559876", "Ann");

        MainActivity activity = start(1);

        CallListAdapter adapter = activity.getRecordAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(ItemType.Ad, type(activity, 1));
        View newer = adapter.getView(0, null, activity.getListView());
        assertEquals("Ann", text(newer, R.id.text_name));
        assertEquals("5559876", text(newer, R.id.text_number));
        // Checks only the date part, taken from NEWER's 240302 prefix; the rest of the shown text
        // depends on the date format.
        assertTrue(text(newer, R.id.text_dt).contains("Mar 2"));
        // The o in NEWER's name selects the outgoing icon, identified by the resource the drawable
        // was created from.
        assertEquals(android.R.drawable.sym_call_outgoing, shadowOf(((ImageView) newer.findViewById(R.id.icon_calltype)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, newer.findViewById(R.id.icon_lock).getVisibility());
        // Index 2, because the ad row holds index 1.
        View older = adapter.getView(2, null, activity.getListView());
        assertEquals(app.getString(android.R.string.unknownName), text(older, R.id.text_name));
        assertEquals(android.R.drawable.sym_call_incoming, shadowOf(((ImageView) older.findViewById(R.id.icon_calltype)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, older.findViewById(R.id.icon_lock).getVisibility());
    }

    @Test
    public void promptRowsLeadAndOpenTheirSettings() {
        // Nothing is granted, so all three prompt rows lead, in the order the loop checks them.
        MainActivity activity = start(5);

        String[] actions = {Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_ACCESSIBILITY_SETTINGS};
        ItemType[] types = {ItemType.Permission, ItemType.DrawOver, ItemType.Accessibility};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], type(activity, i));
            activity.onListItemClick(activity.getListView(), null, i, 0);
            assertEquals(actions[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void tappingARecordingPlaysItsContentUri() throws Exception {
        grantAll();
        File file = record(NEWER);
        MainActivity activity = start(9);

        activity.onListItemClick(activity.getListView(), null, 0, 0);

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        // The URI comes from FileProvider; its path equals the file path here only because the
        // stub puts the absolute path into it.
        assertEquals("content", play.getData().getScheme());
        // The read grant lets the chosen player open the content URI.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(file.getPath(), play.getData().getPath());

        // Makes startActivity throw when nothing resolves the intent; the activity then shows this
        // toast instead of playing.
        shadowOf(app).checkActivities(true);
        activity.onListItemClick(activity.getListView(), null, 0, 0);
        assertEquals("Can't playback file " + file.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteSelectedSparesLockedRowsUnlessTicked() throws Exception {
        grantAll();
        File unlocked = record(NEWER);
        File locked = record(OLDER);
        lock(OLDER);
        MainActivity activity = start(9);

        act(activity, R.id.menu_item_delete, 0, 1);
        // Two rows are checked but the count is 1, because the locked row is left out of the
        // number to be deleted.
        assertEquals(String.format(app.getString(R.string.records_will_be_deleted), 1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm(false);
        assertFalse(unlocked.exists());
        assertTrue(locked.exists());
        assertEquals("1 record(s) deleted", ShadowToast.getTextOfLatestToast());

        // Only OLDER is left, and it is now at row 0.
        act(activity, R.id.menu_item_delete, 0);
        confirm(true);
        assertFalse(locked.exists());
        // Deleting a locked recording also drops its entry from the lock table.
        assertTrue(locked().isEmpty());
        // The adapter reflects the deletions without the activity being restarted.
        assertEquals(1, activity.getRecordAdapter().getCount());
    }

    @Test
    public void lockFollowsTheFirstCheckedRow() throws Exception {
        grantAll();
        record(NEWER);
        record(OLDER);
        lock(OLDER);
        MainActivity activity = start(9);

        // Row 0 is unlocked and row 1 is locked; the first checked row decides, so both end up
        // locked.
        act(activity, R.id.menu_item_lock, 0, 1);
        assertEquals(2, locked().size());
        assertTrue(activity.getRecordAdapter().getItem(0).locked);

        // No new checks: rows 0 and 1 stay checked, and row 0 is now locked, so both are unlocked.
        act(activity, R.id.menu_item_lock);
        assertTrue(locked().isEmpty());
        assertFalse(activity.getRecordAdapter().getItem(1).locked);
    }

    @Test
    public void sendToAndOpenContactUseTheCheckedRows() throws Exception {
        grantAll();
        record(NEWER);
        record(OLDER);
        MainActivity activity = start(9);
        CallListAdapter adapter = activity.getRecordAdapter();

        act(activity, R.id.menu_item_send_to, 0, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Streams follow row order: index 1 is OLDER, the second checked row.
        assertEquals(new File(folder, OLDER).getPath(), streams.get(1).getPath());
        String unknown = app.getString(android.R.string.unknownName);
        // One line per checked row, holding the name, number and the item's dateText, each ended
        // by a newline; startsWith leaves room for text after them.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(unknown + " 5559876 " + adapter.getItem(0).dateText + "\n"
                + unknown + " 5551234 " + adapter.getItem(1).dateText + "\n"));

        // Rows 0 and 1 are still checked; the contact comes from row 0, NEWER's number, as a tel:
        // URI.
        act(activity, R.id.menu_item_open_contact);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, contact.getAction());
        assertEquals("tel:5559876", contact.getData().toString());
    }

    @Test
    public void deleteAllFromTheMenuSparesLockedRowsUnlessTicked() throws Exception {
        grantAll();
        File unlocked = record(NEWER);
        File locked = record(OLDER);
        lock(OLDER);
        MainActivity activity = start(9);
        RoboMenu menu = new RoboMenu(activity);
        // Builds the options menu on a RoboMenu so its items can be found by id; id 3 is delete
        // all, which the purchase test shows is left out for an empty list.
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(3));
        confirm(false);
        assertFalse(unlocked.exists());
        assertTrue(locked.exists());
        assertEquals("1 record(s) deleted", ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(menu.findItem(3));
        confirm(true);
        assertFalse(locked.exists());
        assertTrue(locked().isEmpty());

        // A directory with a file in it cannot be deleted: the walk stops there.
        File undeletable = new File(folder, NEWER);
        undeletable.mkdir();
        // The file inside keeps the directory from being deleted.
        record(NEWER + "/part");
        // A fresh activity lists the directory, since its name fits the recording pattern.
        activity = start(9);
        // The item comes from the first activity's menu; the new activity acts on it by id, as it
        // does for the bare RoboMenuItem ids in the next test.
        activity.onOptionsItemSelected(menu.findItem(3));
        confirm(false);
        assertEquals("Can't delete file " + undeletable.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseDropsTheAdRowAndAnEmptyListOffersNoDeleteAll() {
        grantAll();
        // Ad position 0 and no recordings, so the ad is the only row.
        MainActivity activity = start(0);
        assertEquals(ItemType.Ad, type(activity, 0));

        // The stub tells connected clients at once, so the activity has dropped the ad row by the
        // next line.
        BillingClient.setTestPurchases(new Purchase("token"));

        assertTrue(activity.getRecordAdapter().isEmpty());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(3));
    }

    @Test
    public void optionsMenuOpensSettingsAndMoreOnlyWhenSomethingResolvesIt() {
        grantAll();
        MainActivity activity = start(0);

        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(2));
        // Nothing resolves the store link yet, so item 2 starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=1000000000000000000"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        // Registers a resolver for exactly this intent; after that, item 2 starts it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void deleteAfterRemovesOldUnlockedRecordingsAfterTheFirstLoad() throws Exception {
        grantAll();
        File old = record("200101120000o5550001.3gp");
        // The first start stores "0" as the default and deletes nothing, not even a file whose
        // name dates it to 2001.
        start(9);
        assertEquals("0", prefs.getString("delete_after", null));
        assertTrue(old.exists());

        // Moves Robolectric's clock to the wall-clock time that the recent file's name below is
        // built from.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        prefs.edit().putString("delete_after", "7").commit();
        File oldLocked = record("200102120000o5550002.3gp");
        // Locked, so it survives despite its age.
        lock(oldLocked.getName());
        // Named with the current time, so it is too new to delete.
        File recent = record(DateFormat.format("yyMMddHHmmss", System.currentTimeMillis()) + "o5550003.3gp");
        MainActivity activity = start(9);

        assertFalse(old.exists());
        assertTrue(oldLocked.exists());
        assertTrue(recent.exists());
        assertEquals(3, activity.getRecordAdapter().getCount());
    }

    @Test
    public void asksForRecordingThenContactsAndReloadsAfterEachAnswer() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Only the package name is listed, yet no Accessibility row appears once recording is
        // granted, so this check accepts it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, app.getPackageName());
        record(OLDER);
        contacts.put("5551234", "Bob");
        ActivityController<MainActivity> controller = controller(9);
        // The controller is kept so the same activity can be taken through stop and restart below.
        MainActivity activity = controller.get();

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(RECORDING, request.requestedPermissions);
        assertEquals(ItemType.Permission, type(activity, 0));
        shadowOf(app).grantPermissions(RECORDING);
        // Granting and delivering the result reloads the list, so the recording takes row 0.
        activity.onRequestPermissionsResult(request.requestCode, RECORDING, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(ItemType.File, type(activity, 0));

        // Contacts are asked for once the activity is brought back through stop and restart with
        // recording granted.
        controller.pause().stop().restart().start().resume();
        String[] readContacts = {Manifest.permission.READ_CONTACTS};
        assertArrayEquals(readContacts, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Bob is found through the Contacts provider before any answer to the contacts request.
        assertEquals("Bob", activity.getRecordAdapter().getItem(0).contactName);
        contacts.clear();
        // A denied answer still reloads the list; with the map cleared, the name becomes
        // unknownName.
        activity.onRequestPermissionsResult(1, readContacts, new int[]{PERMISSION_DENIED});
        assertEquals(app.getString(android.R.string.unknownName), activity.getRecordAdapter().getItem(0).contactName);

        // Asked before: the rationale comes first and its OK asks again.
        shadowOf(app).denyPermissions(RECORDING);
        activity = start(9);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_rationale_record), shadowOf(rationale).getMessage());
        // No request is made before the rationale's OK.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ok(rationale);
        assertArrayEquals(RECORDING, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void startMigratesTheDefaultOrAnUnusableLocation() {
        grantAll();
        // The first start writes "0".
        start(0);
        assertEquals("0", prefs.getString("file_location", null));

        // The settings test shows "1" is the external location; here it is reset to "0" while the
        // storage permission is missing and the external folder is absent.
        prefs.edit().putString("file_location", "1").commit();
        start(0);
        assertEquals("0", prefs.getString("file_location", null));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(Environment.getExternalStorageDirectory(), "AllCall").mkdirs();
        prefs.edit().remove("file_location").commit();
        // With the permission granted and an existing external AllCall folder, an unset location
        // becomes "1".
        start(0);
        assertEquals("1", prefs.getString("file_location", null));
    }

    /** The phone's contacts: a display name for each number in the map. */
    private class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The columns echo the activity's projection, and addRow needs as many values as there
            // are columns, so the activity must ask for exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The number is taken as the URI's last path segment.
            String name = contacts.get(uri.getLastPathSegment());
            // An unknown number gives an empty cursor, which the first test shows as unknownName.
            if (name != null) {
                cursor.addRow(new Object[]{name});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
