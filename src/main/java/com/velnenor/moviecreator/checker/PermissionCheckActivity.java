/*
 * Runs the app's runtime-permission request in a window without a title bar and reports the
 * outcome to its caller through the activity result. onCreate asks a PermissionChecker for the
 * denied permissions and either finishes at once with RESULT_OK or requests them from the
 * platform. onRequestPermissionsResult then finishes with RESULT_OK when nothing is still denied,
 * or shows a continue dialog. Either choice in that dialog finishes with RESULT_FIRST_USER and a
 * reason code in EXTRA_REASON. The lifecycle overrides only log.
 */
package com.velnenor.moviecreator.checker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.velnenor.moviecreator.R;
import com.velnenor.moviecreator.util.LogUtil;

import java.util.List;

public class PermissionCheckActivity extends Activity {


    /**
     * Callback intent extra. This extra shows the request result.<br>
     * For example,<br>
     * RESULT_OK : The request has been approved.<br>
     * REASON_USER_CANCEL : The request has been rejected by user.<br>
     * REASON_USER_CONTINUE : The request has been rejected by user.<br>
     * @see android.app.Activity#setResult(int, Intent)
     */
    public static final String EXTRA_REASON = "EXTRA_RESULT";
    /**
     * Callback result code. User has canceled the dialog.<br>
     * This result code will be set to the result intent with EXTRA_REASON.<br>
     * @see android.app.Activity#setResult(int, Intent)
     */
    public static final int REASON_CODE_USER_CANCEL = 1;
    /**
     * Callback result code. User has pressed a continue button.<br>
     * @see android.app.Activity#setResult(int, Intent)
     */
    public static final int REASON_CODE_USER_CONTINUE = 2;

    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private static final String TAG = PermissionCheckActivity.class.getSimpleName();

    /**
     * Created in onCreate and used again in onRequestPermissionsResult, so the callback relies on
     * onCreate having run first.
     */
    private PermissionChecker mPermissionChecker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logD(TAG, "Override onCreate()");

        // Set first so that leaving the activity before any decision returns RESULT_CANCELED to
        // the caller.
        setResult(RESULT_CANCELED);
        // Must come before any content is attached to the window, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mPermissionChecker = new PermissionChecker(this);

        List<String> deniedPermissions = mPermissionChecker.checkDeniedPermissions();
        if (deniedPermissions == null || deniedPermissions.isEmpty()) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The platform shows its own prompt and delivers the answer to
            // onRequestPermissionsResult below.
            requestPermissions(deniedPermissions.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtil.logD(TAG, "Override onRequestPermissionsResult()");

        // An interrupted request delivers empty arrays; the activity then stays open without a new
        // result, so RESULT_CANCELED still stands.
        if(permissions != null && permissions.length == 0) {
            return;
        }

        // Returns the permissions still denied after the user's answer; null or empty means all of
        // them were granted.
        List<String> resultList = mPermissionChecker.checkRequestPermissionsResult(permissions, grantResults);
        if (resultList == null || resultList.isEmpty()) {
            setResult(RESULT_OK);
            finish();
        } else {
            final OnClickListener continueClickListener;
            final OnCancelListener cancelListener;

            continueClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    LogUtil.logD(TAG, "onRequestPermissionsResult#onClick()");
                    final Intent data = new Intent();
                    data.putExtra(EXTRA_REASON, REASON_CODE_USER_CONTINUE);
                    // RESULT_FIRST_USER marks a user decision rather than a grant; the caller
                    // tells continue from cancel only by the EXTRA_REASON value, here 2.
                    setResult(RESULT_FIRST_USER, data);
                    finish();
                }
            };

            cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    LogUtil.logD(TAG, "onRequestPermissionsResult#onCancel()");
                    final Intent data = new Intent();
                    data.putExtra(EXTRA_REASON, REASON_CODE_USER_CANCEL);
                    // Same result code as the continue path but with reason 1, so a caller must
                    // read the extra to tell the two apart.
                    setResult(RESULT_FIRST_USER, data);
                    finish();
                }
            };

            mPermissionChecker.showContinueDialog(resultList, R.string.permission_dialog_title_continue_txt, continueClickListener, cancelListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.logD(TAG, "Override onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.logD(TAG, "Override onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.logD(TAG, "Override onDestroy()");
    }
}
