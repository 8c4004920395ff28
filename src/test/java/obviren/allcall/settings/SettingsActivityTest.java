/*
 * Robolectric tests drive SettingsActivity's preferences and read the effects from the
 * preferences, shared preferences, dialogs, started intents and Robolectric's log records, where
 * analytics events and billing calls appear under their tags. Purchases come from the billing
 * stub, whose static owned list is reset before each test and whose updates reach the open
 * activity at once. Clicks go through the hidden Preference.performClick, so a checkbox toggles
 * and its listeners run as a tap would run them. Background work is steered through
 * ShadowPausedAsyncTask's executor and the paused main looper.
 */
package obviren.allcall.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.time.Duration;

import app.billing.ListenerTag;
import obviren.allcall.R;
import obviren.allcall.ShadowDeviceMediaRecorder;
import obviren.allcall.StorageUtils;
import obviren.allcall.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Empties the stub's static purchases, so each test starts unpaid with ads shown.
        BillingClient.setTestPurchases();
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static Preference pref(SettingsActivity activity, int keyResId) {
        return activity.findPreference(activity.getString(keyResId));
    }

    /** Clicks the preference as its row on the screen does. */
    private static void click(SettingsActivity activity, Preference preference) {
        // performClick(PreferenceScreen) is not public API, hence the reflection; it toggles a
        // checkbox and calls its change listener, as a tap on the row does.
        ReflectionHelpers.callInstanceMethod(preference, "performClick", ClassParameter.from(PreferenceScreen.class, activity.getPreferenceScreen()));
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(message));
    }

    private static int banners(SettingsActivity activity) {
        PreferenceScreen root = activity.getPreferenceScreen();
        int count = 0;
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            // Counts top-level ads_banner entries, so an added duplicate would show up as 2.
            if ("ads_banner".equals(root.getPreference(i).getKey())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void uncheckingShowAdsStartsTheRemoveAdsPurchase() {
        SettingsActivity activity = open();
        CheckBoxPreference showAds = (CheckBoxPreference) pref(activity, R.string.key_show_ads);

        // Unchecking starts the remove_ads purchase, which the stub cancels at once.
        click(activity, showAds);

        assertTrue(logged("FirebaseAnalytics", "event start_remove_ads"));
        assertTrue(logged(ListenerTag.getTag(), "purchase flow remove_ads inapp"));
        // The cancelled purchase leaves the box checked and the one banner in place.
        assertTrue(showAds.isChecked());
        assertEquals(1, banners(activity));
    }

    @Test
    public void aPurchaseTurnsAdsOffAndItsEndAddsOneBanner() {
        SettingsActivity activity = open();
        CheckBoxPreference showAds = (CheckBoxPreference) pref(activity, R.string.key_show_ads);
        assertEquals(1, banners(activity));

        // The stub passes the purchase to the open activity at once: the box becomes unchecked and
        // disabled, and the banner is removed.
        BillingClient.setTestPurchases(new Purchase("token"));
        assertFalse(showAds.isChecked());
        assertFalse(showAds.isEnabled());
        assertEquals(0, banners(activity));

        // Ending the purchases re-enables the box and restores exactly one banner.
        BillingClient.setTestPurchases();
        assertTrue(showAds.isEnabled());
        assertEquals(1, banners(activity));
    }

    @Test
    @Config(sdk = 28)
    public void externalLocationWaitsForTheStoragePermission() throws Exception {
        SettingsActivity activity = open();
        ListPreference location = (ListPreference) pref(activity, R.string.key_file_location);
        location.setValue("0");
        Preference.OnPreferenceChangeListener listener = location.getOnPreferenceChangeListener();

        // Returning false holds the change back until the storage permission is granted; the
        // rationale comes first.
        assertFalse(listener.onPreferenceChange(location, "1"));
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_rationale_external_storage), shadowOf(rationale).getMessage());
        // Its OK issues the storage request, which runs once the main looper idles.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The preference stays at "0" while the request is pending.
        assertEquals("0", location.getValue());

        shadowOf(app).grantPermissions(storage);
        // The granted result applies the held-back "1", and the recording folder moves to the
        // external AllCall folder.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("1", location.getValue());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AllCall"), StorageUtils.getRecordingFolder(app));
        // With the permission held, changes go through directly in both directions.
        assertTrue(listener.onPreferenceChange(location, "0"));
        assertTrue(listener.onPreferenceChange(location, "1"));
    }

    @Test
    @Config(shadows = ShadowDeviceMediaRecorder.class)
    public void recordIncomingRunsTheVoiceCallTest() {
        // Starts checked, so the first click turns recording off without any test.
        prefs.edit().putBoolean("records_incoming", true).commit();
        SettingsActivity activity = open();
        CheckBoxPreference incoming = (CheckBoxPreference) pref(activity, R.string.key_records_incoming_user);
        assertTrue(incoming.isChecked());

        click(activity, incoming);
        assertFalse(prefs.getBoolean("records_incoming", true));

        // Runs the voice-call test inline, so turning recording on finishes during the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(activity, incoming);
        // Delivers the test's result on the main thread, which checks the box and logs success.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("records_incoming", false));
        assertTrue(logged("FirebaseAnalytics", "user property VOICE_CALL=success"));

        // A test that never ends fails after 10 s.
        click(activity, incoming);
        // Drops the work, so this test never finishes.
        ShadowPausedAsyncTask.overrideExecutor(work -> { });
        click(activity, incoming);
        // A dialog stays up while the test runs.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        // The timeout closes the dialog, leaves the preference off and logs the failure.
        assertFalse(prefs.getBoolean("records_incoming", true));
        assertTrue(logged("FirebaseAnalytics", "user property VOICE_CALL=failed"));
    }

    @Test
    public void privacyPolicyOpensItsPageAndDeleteAfterReachesTheList() throws Exception {
        SettingsActivity activity = open();

        click(activity, pref(activity, R.string.key_privacy_policy));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://privacy.example/policy.html", page.getDataString());

        ((ListPreference) pref(activity, R.string.key_delete_after)).setValue("7");
        // Puts Robolectric's clock at wall-clock time; measured against that, the file whose name
        // dates it to 2001 counts as old.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        File old = new File(StorageUtils.getRecordingFolder(app), "200101120000o5550001.3gp");
        old.createNewFile();
        // No permission is granted here, yet setting up MainActivity still removes the old file.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(old.exists());
    }

    @Test
    public void debugConsumeOnlyOnTheTestDevices() {
        // Without a matching ANDROID_ID, the debug category is absent.
        assertNull(pref(open(), R.string.key_category_debug));

        // With this ANDROID_ID, the debug category and its consume entry appear.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d93762b97fc127fe");
        BillingClient.setTestPurchases(new Purchase("token-1"));
        SettingsActivity activity = open();
        click(activity, pref(activity, R.string.key_consume_ads));

        // The stub removes token-1 from what is owned, and show-ads is enabled again, as with no
        // purchase.
        assertEquals("consumeAsync token-1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(pref(activity, R.string.key_show_ads).isEnabled());
    }
}
