/*
 * Implements runtime permission handling for Android M and later. Ordinary permissions go through
 * checkSelfPermission and requestPermissions. WRITE_SETTINGS and SYSTEM_ALERT_WINDOW must be asked
 * for alone; they are checked through Settings and requested by opening the matching system
 * settings screen. onPermissionResult sorts denied permissions by whether a rationale would still
 * be shown. It sends the user to the settings dialog only when some denial can no longer be asked
 * about in a system prompt.
 */
package cn.zenrevik.base.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import cn.zenrevik.base.permission.core.Callback;
import cn.zenrevik.base.permission.core.IamUI;
import cn.zenrevik.base.permission.core.ManagerPermissions;

import java.util.ArrayList;
import java.util.List;

public class MAdapter implements ManagerPermissions.PlatformAdapter {
    /**
     * Used only by the OK action of the settings dialog to restart the request.
     */
    private ManagerPermissions permissionManager;

    MAdapter(ManagerPermissions permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * Returns null for a detached Fragment or an unknown requester type, and onPermissionResult
     * then skips its rationale checks.
     */
    private Activity toActivity(Object requester) {
        if (requester instanceof Activity) return (Activity) requester;
        if (requester instanceof Fragment) return ((Fragment) requester).getActivity();
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public List<String> getDeniedPermissions(Context context, String[] permissions) {

        List<String> deniedPer = new ArrayList<>();

        if (context == null) {
            return deniedPer;
        }

        // Finds the first special permission; if one is present, the check switches to the
        // Settings APIs.
        boolean checkSettings = false;
        String checkPer = "";
        for (String per : permissions) {
            if (per.equals(Manifest.permission.WRITE_SETTINGS)||per.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                checkSettings = true;
                checkPer = per;
                break;
            }
        }

        if (checkSettings) {
            // A special permission must be checked alone, otherwise this throws.
            if(permissions.length > 1){
                throw new IllegalArgumentException(
                        "android.Manifest.permission.WRITE_SETTINGS or " +
                                "android.Manifest.permission.SYSTEM_ALERT_WINDOW must check Alone");
            }

            if (checkPer.equals(Manifest.permission.WRITE_SETTINGS)){
                // WRITE_SETTINGS is checked through Settings.System.canWrite
                if (!Settings.System.canWrite(context))
                    deniedPer.add(checkPer);
            } else if(checkPer.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                if(!Settings.canDrawOverlays(context))
                    deniedPer.add(checkPer);
            }


        } else {
            for (String per : permissions) {
                // Each entry that is not granted is added in input order.
                if (context.checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED) {
                    deniedPer.add(per);
                }
            }
        }


        return deniedPer;

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPermissionResult(final Object requester, @Nullable final Callback callback, IamUI requestUi, final int requestCode,
                                   final String[] permissions, final int[] grantResults) {

        // A non-empty result is sorted below. An empty one, which Android delivers when the
        // request is interrupted, ends in onCancel.
        if (grantResults.length > 0) {
            // denied permissions for which no rationale is to be shown
            List<String> deniedPer = new ArrayList<>();

            // Collects every denied permission. A false shouldShowRequestPermissionRationale after
            // a denial means the system will no longer prompt for that permission.
            List<String> reqPermitted = new ArrayList<>();
            Activity activity = toActivity(requester);
            for (int i = 0, count = grantResults.length; i < count; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    String per = permissions[i];
                    reqPermitted.add(per);
                    // With no activity the rationale cannot be checked, so nothing is added here
                    // and a denial falls through to onFail.
                    if (activity != null &&
                            !activity.shouldShowRequestPermissionRationale(per)) {
                        deniedPer.add(per);
                    }
                }
            }

            // Example: CAMERA granted and LOCATION denied with a rationale still shown gives one
            // entry in reqPermitted and deniedCount 0, so onFail is called. Had LOCATION been
            // denied with no rationale, deniedCount would be 1 and the dialog would list LOCATION.
            int deniedCount = deniedPer.size();
            if (reqPermitted.size() == 0) {
                if (callback != null) {
                    callback.onSuccess(requestCode);
                }
            } else if (deniedCount > 0) {
                // The dialog lists every denied permission, not only those with no rationale.
                requestUi.showSettingsDialog(reqPermitted.toArray(new String[reqPermitted.size()]),
                        new IamUI.OnClickCancel() {
                            @Override
                            public void onClick() {
                                if (callback != null) {
                                    callback.onFail(requestCode, permissions, grantResults);
                                }
                            }
                        }, new IamUI.OnClickOk() {
                            @Override
                            public void onClick() {
                                permissionManager.requestViaSettings(
                                        requester, requestCode, permissions, callback, requestUi);
                            }
                        });
            } else {
                if (callback != null) {
                    callback.onFail(requestCode, permissions, grantResults);
                }
            }

        } else {
            if (callback != null) callback.onCancel(requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean requestFromSystem(Object requester, int requestCode, String[] permissions) {
        // Applies the same one-special-permission rule as getDeniedPermissions, with a message for
        // requests.
        boolean checkSettings = false;
        String checkPer = "";
        for (String per : permissions) {
            if (per.equals(Manifest.permission.WRITE_SETTINGS)||per.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                checkSettings = true;
                checkPer = per;
                break;
            }
        }

        if (checkSettings) {
            if(permissions.length > 1){
                throw new IllegalArgumentException(
                        "android.Manifest.permission.WRITE_SETTINGS or " +
                                "android.Manifest.permission.SYSTEM_ALERT_WINDOW must request Alone");
            }

            // The package name comes from the requester's activity, so the intent opens this app's
            // own settings page.
            Context context = toActivity(requester);
            Intent intent;
            if (checkPer.equals(Manifest.permission.WRITE_SETTINGS)){
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            } else {
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            }
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // Settings screens are started for result with the fixed code 0xFFFF rather than
            // requestCode. An unknown requester type starts nothing here but the method still
            // returns true.
            if (requester instanceof Activity) {
                ((Activity) requester).startActivityForResult(intent, 0xFFFF);
            } else if (requester instanceof Fragment) {
                ((Fragment) requester).startActivityForResult(intent, 0xFFFF);
            }
        } else {
            // Ordinary permissions use the platform request on the Activity or support Fragment;
            // anything else, including null, throws.
            if (requester instanceof Activity) {
                ((Activity) requester).requestPermissions(permissions, requestCode);
            } else if (requester instanceof Fragment) {
                ((Fragment) requester).requestPermissions(permissions, requestCode);
            } else {
                throw new IllegalArgumentException(requester == null ?
                        "null is not supported" : requester.getClass().getName());
            }
        }

        return true;
    }
}
