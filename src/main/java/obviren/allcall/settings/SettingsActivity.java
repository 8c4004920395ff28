/*
 * Hosts the settings screen. It loads the preference XML, wires listeners for ads, file location,
 * incoming-call recording, the privacy policy and debug purchase consumption, and hides categories
 * by device. Turning on incoming recording runs a one-second voice-call recording on a background
 * task, guarded by a progress dialog and a ten-second timeout. The recording flag, the dialog's
 * dismiss listener and the handler ensure that only the first of result, timeout or cancel is
 * reported. A purchase-stream subscription, disposed in onDestroy, toggles the ad checkbox and
 * adds or removes the banner preference.
 */
package obviren.allcall.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.Time;
import android.util.Log;

import obviren.allcall.R;
import obviren.allcall.StorageUtils;
import obviren.allcall.app.DeviceCheck;
import obviren.allcall.h.AdsBillingHolder;
import obviren.allcall.h.RemoveAdsHelper;

import app.billing.PurchaseUpdateListener;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.disposables.Disposable;

import permission.PermissionHelper;
import permission.PermissionUtils;

import java.io.File;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    private final Handler handler = new Handler();
    private Disposable purchaseSubscription;
    private Purchase purchase;
    private FirebaseAnalytics analytics;

    private PermissionHelper permissionHelper;

    /**
     * True while the test dialog is up. The dialog's dismiss listener clears it, and onPostExecute
     * checks it before reporting.
     */
    private boolean recording = false;
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Dismissing the dialog also clears recording, so a result arriving later is not
            // reported again.
            dismissDialog(0);
            reportVoiceCallFailure();
        }
    };

    private void testVoiceCallRecording() throws Exception {
        File folder = StorageUtils.getRecordingFolder(getApplicationContext());
        Time now = new Time();
        now.setToNow();
        // Uses a timestamped .3gp name in the recording folder; finally deletes the file whether
        // or not recording worked.
        String fileName = now.format("%y%m%d%H%M%S") + ".3gp";
        File file = new File(folder, fileName);
        MediaRecorder r = null;
        try {
            r = new MediaRecorder();
            // Any step that throws, from choosing the VOICE_CALL source through stop, counts as a
            // failed test.
            r.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
            r.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            r.setOutputFile(file.getAbsolutePath());
            r.prepare();
            r.start();
            // stop() throws when no audio has arrived yet, so the test records for a second.
            SystemClock.sleep(1000);
            r.stop();
            r.reset();
            r.release();
        } catch (Throwable ec) {
            // Errors while releasing are ignored, so the original failure is the one rethrown.
            if (r != null) {
                try {
                    r.reset();
                    r.release();
                } catch (Throwable ignored) {
                }
            }
            throw new Exception(ec);
        } finally {
            try {
                file.delete();
            } catch (Throwable ignored) {
            }
        }
    }

    private void reportVoiceCallFailure() {
        // Sets the effective key_records_incoming setting from the test result, separate from the
        // user's checkbox key.
        AppPreferences.instance.setRecordIncoming(getApplicationContext(), false);
        analytics.setUserProperty("VOICE_CALL", "failed");
    }

    private void reportVoiceCallSuccess() {
        AppPreferences.instance.setRecordIncoming(getApplicationContext(), true);
        analytics.setUserProperty("VOICE_CALL", "success");
    }

    private void migrateRecordsIncomingSetting() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean value = pref.getBoolean(getString(R.string.key_records_incoming), false);
        boolean userValue = pref.getBoolean(getString(R.string.key_records_incoming_user), false);
        // Copies an enabled effective setting into the user checkbox key so the box shows as
        // checked. onCreate runs this before addPreferencesFromResource, so the checkbox reads the
        // migrated value.
        if (!userValue && value) {
            SharedPreferences.Editor ed = pref.edit();
            ed.putBoolean(getString(R.string.key_records_incoming_user), true);
            ed.apply();
        }
    }

    private void runVoiceCallTest() {
        showDialog(0);
        // The dialog's dismiss listener clears this, marking the test as abandoned.
        recording = true;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    testVoiceCallRecording();
                    return Boolean.TRUE;
                } catch (Exception ignored) {
                }
                return Boolean.FALSE;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Removing the timeout first keeps it from reporting a failure after a result has
                // arrived.
                handler.removeCallbacks(timeoutRunnable);
                // False if the user or the timeout already dismissed the dialog; that outcome
                // stands, and this result is dropped.
                if (recording) {
                    dismissDialog(0);
                    if (success) {
                        reportVoiceCallSuccess();
                    } else {
                        reportVoiceCallFailure();
                    }
                }

            }

            @Override
            protected void onPreExecute() {
                // Posted on the activity's handler, so the timeout runs on the UI thread ten
                // seconds after the task starts.
                handler.postDelayed(timeoutRunnable, 10000);
            }

        }.execute();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        migrateRecordsIncomingSetting();
        addPreferencesFromResource(R.xml.settings);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        final CheckBoxPreference showAds = (CheckBoxPreference) findPreference(getString(R.string.key_show_ads));
        showAds.setOnPreferenceChangeListener((pref, newValue) -> {
            // Unchecking starts the remove-ads purchase when a billing listener exists. Returning
            // false keeps the checkbox as it is; the purchase stream below sets its state.
            if (!Boolean.parseBoolean(newValue.toString())) {
                PurchaseUpdateListener listener = AdsBillingHolder.INSTANCE.getListener();
                if (listener != null) {
                    RemoveAdsHelper.purchaseRemoveAds(listener, this);
                }
            }
            return false;
        });
        findPreference(getString(R.string.key_file_location)).setOnPreferenceChangeListener((pref, newValue) -> {
            // Choosing external storage without storage permission rejects the change and requests
            // permission. onRequestPermissionsResult applies the value if permission is granted.
            // The helper is created once and reused.
            if (StorageUtils.locationExternal.equals(newValue) && !PermissionUtils.hasStoragePermission(this)) {
                if (permissionHelper == null) {
                    permissionHelper = new PermissionHelper(this, 1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.app_name, R.string.permission_rationale_external_storage, false);
                }
                permissionHelper.request();
                return false;
            }
            return true;
        });
        findPreference(getString(R.string.key_records_incoming_user)).setOnPreferenceChangeListener((pref, newValue) -> {
            // Returning true keeps the user's choice; only the effective setting depends on the
            // test result.
            if (Boolean.parseBoolean(newValue.toString())) {
                runVoiceCallTest();
            } else {
                AppPreferences.instance.setRecordIncoming(getApplicationContext(), false);
            }
            return true;
        });
        findPreference(getString(R.string.key_privacy_policy)).setOnPreferenceClickListener(pref -> {
            Uri uri = Uri.parse("http://privacy.example/policy.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            return true;
        });
        // The debug consume action exists only on test devices; elsewhere the debug category is
        // removed.
        if (DeviceCheck.isTestDevice(getApplicationContext())) {
            findPreference(getString(R.string.key_consume_ads)).setOnPreferenceClickListener(pref -> {
                // Needs the purchase saved by the stream subscription; without one, the click does
                // nothing.
                if (purchase != null) {
                    PurchaseUpdateListener listener = AdsBillingHolder.INSTANCE.getListener();
                    if (listener != null)
                        listener.consume(purchase.getPurchaseToken(), (resultCode, outToken) -> {
                            AlertDialog.Builder b = new AlertDialog.Builder(this);
                            b.setMessage("consumeAsync " + outToken);
                            b.show();
                        });
                }
                return true;
            });
        } else {
            getPreferenceScreen().removePreference(findPreference(getString(R.string.key_category_debug)));
        }
        purchaseSubscription = AdsBillingHolder.INSTANCE.getPurchaseStream().subscribe(purchases -> {
            Log.d(TAG, "purchases " + purchases);
            // A null or empty purchase list keeps ads on: the checkbox is enabled and checked, and
            // the banner is added once under key ads_banner. Any purchase disables and unchecks
            // the box, removes the banner and keeps the first purchase for debug consumption.
            boolean show = purchases == null || purchases.size() <= 0;
            purchase = (!show) ? purchases.get(0) : null;
            showAds.setEnabled(show);
            showAds.setChecked(show);
            PreferenceScreen root = getPreferenceScreen();
            Preference ads = root.findPreference("ads_banner");
            if (ads == null && show) {
                AdPreference adsPreference = new AdPreference(this);
                adsPreference.setKey("ads_banner");
                root.addPreference(adsPreference);
            } else if (ads != null && !show) {
                root.removePreference(ads);
            }
        });
        // Scoped-storage devices don't show the advanced category.
        if (StorageUtils.requiresScopedStorage) {
            getPreferenceScreen().removePreference(findPreference(getString(R.string.key_category_advanced)));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 0) {
            ProgressDialog p = new ProgressDialog(this);
            p.setMessage(getString(R.string.wait_testing));
            p.setIndeterminate(true);
            // Cancelable, so the user can abandon the test; the dismiss listener then records
            // that.
            p.setCancelable(true);
            p.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing recording makes a later onPostExecute skip its report. Removing the
                    // timeout prevents a second report.
                    recording = false;
                    handler.removeCallbacks(timeoutRunnable);
                }
            });
            return p;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Stops stream callbacks from updating this activity's preferences after it is destroyed.
        purchaseSubscription.dispose();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> granted = permissionHelper.getGrantedPermissions(requestCode, permissions, grantResults);
        // Index 1 of the file-location list is set only when storage write permission was granted.
        // This completes the change that was rejected earlier.
        if (granted.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ListPreference fileLocation = (ListPreference) findPreference(getString(R.string.key_file_location));
            fileLocation.setValueIndex(1);
        }
    }
}
