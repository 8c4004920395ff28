/*
 * A JUnit method serves as the entry point, so Robolectric supplies the app, its manifest and its
 * resources. It copies optional recordings in, then resolves the launcher activity by intent
 * rather than by class name and runs it to resumed. Finally it prints one line per list row, built
 * from the row's item type and the texts found in its view.
 */
package obviren.allcall.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import obviren.allcall.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (the README's start command; not a test). The
 * host creates the Application that the manifest names; this finds the launcher activity through
 * the launcher intent, starts it and prints the rows of its list, one a line: the row's kind and
 * its texts. -Drecordings=DIR first copies the files of DIR into the recording folder, as
 * recordings that the phone holds from earlier calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String recordings = System.getProperty("recordings");
        // Without the property nothing is copied.
        File[] files = recordings == null ? new File[0] : new File(recordings).listFiles();
        for (File file : files) {
            // Copied before the activity starts, so its list can load them; REPLACE_EXISTING lets
            // a rerun overwrite files of the same name.
            Files.copy(file.toPath(), new File(StorageUtils.getRecordingFolder(app), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first resolved activity is taken; with none, get(0) throws.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the list is filled before it is read.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        System.out.println(app.getClass().getName() + " started " + activityClass.getName());

        // The id that a ListActivity's list must use.
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every item must be a CallItem; the enum name of its type begins the line.
            StringBuilder line = new StringBuilder(((CallItem) adapter.getItem(i)).type.name());
            // A null convert view makes each row be built fresh.
            appendTexts(adapter.getView(i, null, list), line);
            System.out.println(line);
        }
    }

    /**
     * Goes depth first in child order, so a row prints as its kind followed by " | " and each text
     * in turn, any TextView subclass counting as text.
     */
    private static void appendTexts(View view, StringBuilder line) {
        if (view instanceof TextView) {
            line.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
