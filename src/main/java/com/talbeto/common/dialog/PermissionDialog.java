/*
 * Runs a job only while a set of runtime permissions is held, asking for them first when needed.
 * Static fields keep one pending request at a time; the host activity has to pass its permission
 * result to onRequestPermissionsResult and its return from the settings page to onActivityResult.
 * A null activity field means nothing is pending, and each path clears it before its callback
 * runs, so a later duplicate result is ignored.
 */
package com.talbeto.common.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.talbeto.common.activity.BaseActivity;

/**
 * Runs a job that needs permissions. Granted: doIt. Refused: a dialog offers the app's settings
 * page; back from it with the permissions, canGotoSetting runs, without them (or the dialog
 * cancelled) cantGotoSetting.
 */
public class PermissionDialog {
    private static final int REQUEST_CODE = 1111;
    /**
     * Static, so a second goWithPermission before the first ends overwrites the pending request
     * and its callbacks.
     */
    private static Activity activity;
    private static Runnable doIt;
    private static Runnable canGotoSetting;
    private static Runnable cantGotoSetting;
    private static String[] permissions;
    private static AlertDialog goSettingDialog;

    public static void goWithPermission(Activity act, Runnable doIt, Runnable canGotoSetting, Runnable cantGotoSetting, String[] permissions) {
        // When everything is already granted, including an empty permissions array, the job runs
        // at once and nothing is stored.
        if (allGranted(act, permissions)) {
            doIt.run();
            return;
        }
        PermissionDialog.activity = act;
        PermissionDialog.doIt = doIt;
        PermissionDialog.canGotoSetting = canGotoSetting;
        PermissionDialog.cantGotoSetting = cantGotoSetting;
        PermissionDialog.permissions = permissions;
        act.requestPermissions(permissions, REQUEST_CODE);
    }

    private static boolean allGranted(Activity act, String[] permissions) {
        for (String permission : permissions) {
            if (act.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        if (requestCode != REQUEST_CODE || activity == null) {
            return;
        }
        // An empty results array, which the platform sends when the request is interrupted, counts
        // as one denial, so the settings dialog still appears.
        for (int result : grantResults.length == 0 ? new int[]{PackageManager.PERMISSION_DENIED} : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                showGoSetting();
                // One denial is enough: with three permissions and one refused, the dialog shows
                // and doIt does not run.
                return;
            }
        }
        // activity is cleared before the job runs, so a new request that the job itself starts is
        // not wiped afterwards.
        Runnable job = doIt;
        activity = null;
        job.run();
    }

    private static void showGoSetting() {
        // Built on the pending activity. The positive button opens the app's details page in
        // system settings, whose return comes back through onActivityResult; the negative button
        // cancels and leads to cantGo.
        goSettingDialog = new AlertDialog.Builder(activity)
                .setMessage("需要相关权限才能继续，请到设置中打开")
                .setPositiveButton("去设置", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    // Uses BaseActivity's request code; the activity must send that code's result
                    // on to this class's onActivityResult.
                    activity.startActivityForResult(intent, BaseActivity.REQUEST_PERMISSON_CODE);
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> cantGo())
                .create();
        goSettingDialog.show();
    }

    private static void cantGo() {
        goSettingDialog = null;
        // The null check lets cantGotoSetting run at most once per request, even when both a
        // cancel and a failed settings return arrive.
        if (activity != null) {
            activity = null;
            cantGotoSetting.run();
        }
    }

    /**
     * Back from the settings page.
     */
    public static void onActivityResult() {
        if (activity == null) {
            return;
        }
        // Checks every permission again after the settings page, since the user may have granted
        // only some of them.
        if (allGranted(activity, permissions)) {
            activity = null;
            canGotoSetting.run();
        } else {
            cantGo();
        }
    }

    public static void removeGoSetting() {
        if (goSettingDialog != null) {
            AlertDialog dialog = goSettingDialog;
            goSettingDialog = null;
            // The cancel listener is detached first, so no path from this dismissal reaches cantGo
            // and the pending request is left as it is.
            dialog.setOnCancelListener(null);
            dialog.dismiss();
        }
    }
}
