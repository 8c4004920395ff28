/*
 * Exercises the legacy Main screen's action mode on files written to the recording folder, with
 * one lock in the database. The mode's listener is called directly, as the menu would call it. The
 * settings screen's recording test also runs against a recorder shadow that fails the way a device
 * does.
 */
package obviren.allcall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {

    @Test
    public void theActionModeLeavesARowCheckedAndUncheckedAgainAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Already newest first, so list position i shows names[i].
        String[] names = {"241107090000i5550001.3gp", "241106090000i5550002.3gp", "241105090000i5550003.3gp"};
        for (String name : names) {
            Files.write(new File(StorageUtils.getRecordingFolder(app), name).toPath(), "3gp".getBytes());
        }
        RecordDatabase database = new RecordDatabase(app);
        // Only the middle recording is locked.
        database.lock(names[1]);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = main.getListView();
        for (int position = 0; position < names.length; position++) {
            list.setItemChecked(position, true);
        }
        // Row 0 stays in the checked-state array as false, so the action code must go by the
        // values.
        list.setItemChecked(0, false);
        // Reaches the wrapped listener and the live mode through the ListView's private fields,
        // whose names must match the platform's.
        AbsListView.MultiChoiceModeListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mMultiChoiceModeCallback"), "mWrapped");
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");

        listener.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_item_send_to));
        Intent send = shadowOf(main).getNextStartedActivity();
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // Row 0 was unchecked, so its number must not be in the text.
        assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).contains("5550001"));

        listener.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_item_delete));
        // Of the two checked rows names[1] is locked, so the message counts one. The dialog is not
        // confirmed, so nothing is deleted and both rows stay checked for the lock steps.
        assertEquals(app.getString(R.string.records_will_be_deleted, 1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The first checked row is locked, so both checked rows are unlocked; then both locked.
        listener.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_item_lock));
        assertTrue(database.getLockedFiles().isEmpty());
        listener.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_item_lock));
        assertEquals(new TreeSet<>(Arrays.asList(names[1], names[2])), database.getLockedFiles());
    }

    @Test
    @Config(shadows = ShadowDeviceMediaRecorder.class)
    public void theRecordingTestPassesWhereTheCallSourceRecords() throws Exception {
        // The activity is built but not created. The test passes when recordTestClip returns
        // without throwing under a stop() that fails if no time has passed.
        Robolectric.buildActivity(SettingsActivity.class).get().recordTestClip();
    }
}
