/*
 * request() chooses between asking at once and showing a rationale dialog first. The results that
 * reach the activity are then split by select() into denied and granted lists. The request code
 * ties those results to this helper, so several helpers can share one activity. The arrays passed
 * to the result methods are the platform callback's, not the constructor's.
 */
package permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a group of permissions under one request code. Where a rationale is due, the title and
 * message are shown first and the request follows their OK.
 */
public class PermissionHelper {
    private final Activity activity;
    private final int requestCode;
    private final String[] permissions;
    private final int titleResId;
    private final int messageResId;
    /**
     * False when the group has been asked for before, which forces the rationale.
     */
    private final boolean firstTry;

    public PermissionHelper(Activity activity, int requestCode, String[] permissions, int titleResId, int messageResId, boolean firstTry) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.titleResId = titleResId;
        this.messageResId = messageResId;
        this.firstTry = firstTry;
    }

    public void request() {
        // A rationale is due when the group was asked for before, or when the platform says so.
        boolean rationale = !firstTry;
        for (String permission : permissions) {
            // A single permission that needs a rationale makes the whole group get the dialog.
            rationale |= activity.shouldShowRequestPermissionRationale(permission);
        }
        if (!rationale) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        // The dialog has only an OK button; closed any other way, it asks for nothing.
        new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.requestPermissions(permissions, requestCode))
                .show();
    }

    /**
     * The permissions of this request that were denied; none for another request code.
     */
    public List<String> handleResult(int requestCode, String[] permissions, int[] grantResults) {
        return select(requestCode, permissions, grantResults, false);
    }

    /**
     * The permissions of this request that were granted; none for another request code.
     */
    public List<String> getGrantedPermissions(int requestCode, String[] permissions, int[] grantResults) {
        return select(requestCode, permissions, grantResults, true);
    }

    /**
     * Walks the results in step with the names. For names {A, B} and results {GRANTED, DENIED},
     * granted true gives [A] and false gives [B]. Empty results give an empty list either way.
     */
    private List<String> select(int requestCode, String[] permissions, int[] grantResults, boolean granted) {
        List<String> result = new ArrayList<>();
        // Results for another request code give an empty list.
        if (requestCode == this.requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if ((grantResults[i] == PackageManager.PERMISSION_GRANTED) == granted) {
                    result.add(permissions[i]);
                }
            }
        }
        return result;
    }
}
