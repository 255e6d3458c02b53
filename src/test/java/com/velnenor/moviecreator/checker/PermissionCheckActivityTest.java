/*
 * Robolectric tests of the storage permission check. denyStorage makes the shadow package manager
 * list both external storage permissions in the storage group with a given protection level and
 * denies them. setUp then creates PermissionCheckActivity, answers its one requested permission
 * with a denial and idles the main looper. press checks the dialog that follows and the activity's
 * result for each button. denyStorage is public so that TrimVideoActivityTest can bring up the
 * same check.
 */
package com.velnenor.moviecreator.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckActivityTest {

    /** Makes the package manager report the storage permissions as dangerous and denied. */
    public static void denyStorage() {
        denyStorage(PermissionInfo.PROTECTION_DANGEROUS);
    }

    /**
     * The level is a parameter so a test can re-register the permissions with flag bits added to
     * the dangerous level.
     */
    private static void denyStorage(int protectionLevel) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = "android.permission-group.STORAGE";
        // As on a device, the label is the framework's string.
        group.labelRes = Resources.getSystem().getIdentifier(
                "permgrouplab_storage", "string", "android");
        shadowOf(pm).addPermissionGroupInfo(group);
        for (String name : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.group = group.name;
            info.protectionLevel = protectionLevel;
            shadowOf(pm).addPermissionInfo(info);
        }
        // Denying both makes the app's permission checks report them as not granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private PermissionCheckActivity mActivity;

    @Before
    public void setUp() {
        denyStorage();
        // Only create is run; the activity has already made its permission request by then.
        mActivity = Robolectric.buildActivity(PermissionCheckActivity.class).create().get();
        String[] requested = shadowOf(mActivity).getLastRequestedPermission().requestedPermissions;
        // Two permissions are denied, yet exactly one may be requested.
        assertEquals(1, requested.length);
        // Feeds back a denial for the requested permission.
        mActivity.onRequestPermissionsResult(1, requested,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Runs the queued main-thread work so the dialog exists before a test calls press.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a dialog button and checks the activity finishes with RESULT_FIRST_USER and the given
     * reason.
     */
    private void press(int button, int reason) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // The message must contain the framework's storage group label, the same resource
        // denyStorage sets as the group label.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(
                Resources.getSystem().getString(Resources.getSystem().getIdentifier(
                        "permgrouplab_storage", "string", "android"))));
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(mActivity).getResultCode());
        // -1 is only the default, so the extra must be present and match the button's reason.
        assertEquals(reason, shadowOf(mActivity).getResultIntent()
                .getIntExtra(PermissionCheckActivity.EXTRA_REASON, -1));
    }

    @Test
    public void aDangerousPermissionWithFlagBitsIsChecked() {
        // Re-registers both permissions with the instant flag added, so a level that is dangerous
        // plus flag bits must still be reported as denied.
        denyStorage(PermissionInfo.PROTECTION_DANGEROUS | PermissionInfo.PROTECTION_FLAG_INSTANT);
        assertFalse(new PermissionChecker(mActivity)
                .checkDeniedPermissions().isEmpty());
    }

    @Test
    public void continueButtonReportsContinue() {
        // The positive button must report REASON_CODE_USER_CONTINUE.
        press(DialogInterface.BUTTON_POSITIVE, PermissionCheckActivity.REASON_CODE_USER_CONTINUE);
    }

    @Test
    public void cancelButtonReportsCancel() {
        // The negative button must report REASON_CODE_USER_CANCEL.
        press(DialogInterface.BUTTON_NEGATIVE, PermissionCheckActivity.REASON_CODE_USER_CANCEL);
    }
}
