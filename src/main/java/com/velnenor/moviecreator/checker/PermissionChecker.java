/*
 * Finds the dangerous permissions this app's manifest requests and reports which of them are not
 * granted, either by asking the Activity directly or by reading the arrays from a permission
 * request result. The constructor builds a map from permission name to PermissionData with one
 * entry per permission group, and both the denial check and the settings dialog read that map.
 * showContinueDialog labels each denied permission by its group, so the names passed to it must be
 * keys of the map, such as those returned by checkDeniedPermissions. The dialog sends both
 * cancelling and the negative button to the same cancel listener.
 */
package com.velnenor.moviecreator.checker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;

import com.velnenor.moviecreator.R;
import com.velnenor.moviecreator.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checker of whether the requirement permissions have been accepted.
 */
public class PermissionChecker {

    private final static String TAG = PermissionChecker.class.getSimpleName();

    private Activity mActivity;
    /**
     * Fetched with meta-data in the constructor; null when the package lookup throws
     * NameNotFoundException.
     */
    private ApplicationInfo mAppInfo;
    /**
     * Keyed by permission name, holding the first requested dangerous permission of each group. It
     * is empty when nothing qualifies or the package lookup fails, and null only when
     * getPackageInfo returned null.
     */
    private Map<String, PermissionData> mDangerousPermissions;

    /**
     * The Activity is required; the permission map and application info are resolved once here,
     * and every later call reuses that snapshot.
     */
    public PermissionChecker(Activity activity) {
        LogUtil.logD(TAG, "PermissionChecker()");
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        mActivity = activity;
        mDangerousPermissions = buildDangerousPermissions(activity);
        mAppInfo = getApplicationInfo(activity);
    }

    /**
     * Check if the permissions has been accepted.
     *
     * @return List of denied permissions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public List<String> checkDeniedPermissions() {
        LogUtil.logD(TAG, "checkDeniedPermissions()");
        // Stays null below Android M, so callers get null on those versions. On M and later the
        // result is a list, which is empty when nothing is denied and also when the map is null or
        // empty.
        List<String> deniedPermissions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deniedPermissions = new ArrayList<>();
            if (mDangerousPermissions != null && mDangerousPermissions.size() > 0) {
                for (String permission : mDangerousPermissions.keySet()) {
                    // Only one permission per group sits in the map, so this tests the group's
                    // representative rather than every requested member of the group.
                    if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        LogUtil.logD(TAG, "denied permission found : " + permission);
                        deniedPermissions.add(permission);
                    }
                }
                return deniedPermissions;
            }
        }
        LogUtil.logD(TAG, "application does not have permissions of checking required.");

        return deniedPermissions;
    }

    /**
     * Check if the result of permission request has been accepted.
     *
     * @param permissions  The string array of permissions.
     * @param grantResults The int array of grant results.
     * @return List of denied permissions.
     */
    public List<String> checkRequestPermissionsResult(
            String[] permissions, int[] grantResults) {
        LogUtil.logD(TAG, "checkRequestPermissionsResult()");
        // Both arrays must be non-empty and of equal length, because they are read pairwise by
        // index; any violation throws IllegalArgumentException.
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("permissions are not set.");
        } else if (grantResults == null || grantResults.length == 0) {
            throw new IllegalArgumentException("grantResults are not set.");
        } else if (permissions.length != grantResults.length) {
            throw new IllegalArgumentException("permissions and grantResults is not match."
                    + "permissions: " + permissions.length + ", grantResults: "
                    + grantResults.length);
        }

        // Example: permissions {CAMERA, RECORD_AUDIO} with grantResults {PERMISSION_GRANTED,
        // PERMISSION_DENIED} yields [RECORD_AUDIO]; any result other than PERMISSION_GRANTED
        // counts as denied.
        List<String> deniedPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                LogUtil.logD(TAG, "permission: " + permissions[i] + " is denied.");
                deniedPermissions.add(permissions[i]);
            }
        }
        return deniedPermissions;
    }

    /**
     * Show permission dialog for moving to settings screen.
     *
     * @param permissions      The permissions that the permission dialog is created for.
     * @param titleRes         The title resource of the dialog.
     * @param continueListener The listener for the positive button.
     * @param cancelListener   The listener for cancel operation of the dialog.
     */
    public void showContinueDialog(List<String> permissions, int titleRes,
                                   final DialogInterface.OnClickListener continueListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        LogUtil.logD(TAG, "showContinueDialog()");

        // Only a null list is rejected; an empty list still shows the dialog, with no group lines
        // in the message.
        if (permissions == null) {
            throw new IllegalArgumentException("permissions is null");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Cancelable, so dismissing by back or outside touch reaches cancelListener through
        // setOnCancelListener.
        builder.setCancelable(true);
        builder.setTitle(titleRes);
        builder.setMessage(createContinueMessage(permissions));
        builder.setOnCancelListener(cancelListener);
        builder.setPositiveButton(R.string.permission_dialog_button_go_to_app_info_txt,
                continueListener);
        // The negative button forwards to the same cancelListener, so the caller handles
        // cancelling and pressing Cancel in one place; a null listener just closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.logD(TAG, "showContinueDialog#NegativeButton#onClick()");
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });
        builder.show();
    }

    /**
     * Reads the requested permissions from this package and keeps each one whose base protection
     * level is dangerous. A permission is skipped when its group already has an entry, so the
     * first requested permission of a group stands for the whole group.
     */
    private Map<String, PermissionData> buildDangerousPermissions(Context context)
            throws IllegalArgumentException {
        LogUtil.logD(TAG, "buildDangerousPermissions()");

        Map<String, PermissionData> permissions = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info != null) {
                if (info.requestedPermissions != null) {
                    for (String perm : info.requestedPermissions) {
                        try {
                            // An unknown permission throws NameNotFoundException here, which is
                            // caught per permission so the scan goes on with the rest.
                            PermissionInfo pi = pm.getPermissionInfo(perm, 0);
                            // Only the base level counts, so a dangerous permission carrying
                            // extra flag bits is dangerous too.
                            if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                                    == PermissionInfo.PROTECTION_DANGEROUS) {
                                // A null group never matches a registered one, so each dangerous
                                // permission without a group gets its own entry.
                                if (isRegisteredPermissionGroup(permissions, pi.group)) {
                                    LogUtil.logD(TAG, "Permission Group is registered: " + perm);
                                } else {
                                    // The group info is fetched now so the dialog can show the
                                    // group's label later. If this lookup throws
                                    // NameNotFoundException, the inner catch skips the permission.
                                    permissions.put(perm, new PermissionData(context, pi,
                                            pm.getPermissionGroupInfo(pi.group, 0)));
                                    LogUtil.logD(TAG, "Registered permission: " + perm);
                                }
                            } else {
                                LogUtil.logD(TAG, "Permission is not dangerous: " + perm);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            LogUtil.logW(TAG, "Permission is not found: " + perm);
                        }
                    }
                }
            } else {
                LogUtil.logD(TAG, "info is null");
                permissions = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The map stays empty here rather than null, so checkDeniedPermissions returns an
            // empty list on M and later.
            LogUtil.logE(TAG, "name not found: " + context.getPackageName(), e);
        }

        return permissions;
    }

    private ApplicationInfo getApplicationInfo(Context context) {
        LogUtil.logD(TAG, "getApplicationInfo()");
        ApplicationInfo applicationInfo;
        try {
            PackageManager pm = context.getPackageManager();
            applicationInfo = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logE(TAG, "e:" + e.getMessage());
            applicationInfo = null;
        }
        return applicationInfo;
    }

    /**
     * Builds the intro text, a blank line, one group label per permission, the storage note, a
     * blank line and the settings hint. For example, two denied permissions in the camera and
     * microphone groups produce two label lines.
     */
    private String createContinueMessage(List<String> permissions) {
        LogUtil.logD(TAG, "createContinueMessage()");
        StringBuilder ret = new StringBuilder();
        ret.append(mActivity.getString(R.string.permission_dialog_message_2_txt));
        ret.append("\n\n");
        for (String permission : permissions) {
            // Each permission must be a key of mDangerousPermissions, because the lookup result is
            // used without a null check.
            PermissionData data = mDangerousPermissions.get(permission);
            ret.append(data.getGroupInfoName());
            ret.append("\n");
        }
        ret.append(mActivity.getString(R.string.permission_dialog_message_storage_sub_txt));
        ret.append("\n\n");
        ret.append(mActivity.getString(R.string.permission_dialog_message_go_to_settings_txt));

        String message = ret.toString();
        LogUtil.logD(TAG, "message: " + message);
        return message;
    }

    /**
     * Scans the entries linearly and stops at the first whose PermissionInfo.group equals the
     * given group. Entries with a null group are never matched.
     */
    private boolean isRegisteredPermissionGroup(
            Map<String, PermissionData> permissions, String group) {
        LogUtil.logD(TAG, "isRegisteredPermissionGroup()" + " group: " + group);
        boolean result = false;
        Set<Map.Entry<String, PermissionData>> set = permissions.entrySet();
        for (Map.Entry<String, PermissionData> entry : set) {
            PermissionData permission = entry.getValue();
            String registeredGroup = permission.getGroup();
            if (registeredGroup != null && registeredGroup.equals(group)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Definition class of permission data of support.
     */
    private static class PermissionData {

        private PermissionInfo mInfo;
        private PermissionGroupInfo mGroupInfo;
        private Context mContext;

        public PermissionData(Context context, PermissionInfo pi, PermissionGroupInfo pgi) {
            mInfo = pi;
            mGroupInfo = pgi;
            mContext = context;
        }

        /**
         * Returns the permission's group name, or null when there is no PermissionInfo.
         */
        public String getGroup() {
            String group = null;
            if (mInfo != null) {
                group = mInfo.group;
            }
            return group;
        }

        /**
         * Prefers the localized group label; falls back to the raw permission name when the
         * context or group info is missing, and returns null if both are absent.
         */
        public String getGroupInfoName() {
            String groupInfoName = null;
            if (mContext != null && mGroupInfo != null) {
                groupInfoName = mContext.getString(mGroupInfo.labelRes);
            } else if (mInfo != null) {
                groupInfoName = mInfo.name;
            }
            return groupInfoName;
        }
    }
}
