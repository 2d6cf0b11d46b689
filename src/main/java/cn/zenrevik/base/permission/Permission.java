/*
 * Static entry point over a single ManagerPermissions instance. Callers start requests here. They
 * must forward their activity or fragment destruction, permission results and activity results to
 * the matching methods, which pass them on to the manager.
 */
package cn.zenrevik.base.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;

import cn.zenrevik.base.permission.core.Callback;
import cn.zenrevik.base.permission.core.IamUI;
import cn.zenrevik.base.permission.core.ManagerPermissions;

import java.util.List;

public class Permission {

    /**
     * Built once when the class loads, so the adapter choice is fixed for the process.
     */
    private static final ManagerPermissions permissionManager = createPermissionManager();

    private static ManagerPermissions createPermissionManager() {
        ManagerPermissions manager = new ManagerPermissions();
        ManagerPermissions.PlatformAdapter adapter;
        // Android M and later get MAdapter, which makes runtime requests. Older releases get
        // BMAdapter, which rechecks install-time grants and the overlay app op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            adapter = new MAdapter(manager);
        } else {
            adapter = new BMAdapter(manager);
        }

        manager.setPlatformAdapter(adapter);
        return manager;
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions,
                                  Callback callback, IamUI requestUi) {
        // Only an Activity can start a request through this class, though results for both
        // Activities and Fragments are accepted below.
        permissionManager.requestPermissions(activity, requestCode, permissions, callback, requestUi);
    }

    /**
     * 是否所有权限都允许了
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // A null list from the manager is treated like an empty one; both mean every permission is
        // granted.
        List<String> denied = permissionManager.getDeniedPermissions(context, permissions);
        return denied == null || denied.size() == 0;
    }

    /**
     * Gives the same answer as hasPermissions, using the Activity as the context.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions) {
        return hasPermissions(activity, permissions);
    }

    public static void onActivityDestroy(Activity activity) {
        permissionManager.onActivityOrFragmentDestroy(activity);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        permissionManager.onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        permissionManager.onActivityResult(fragment, requestCode, resultCode, data);
    }

    public static void onFragmentDestroy(Fragment fragment) {
        permissionManager.onActivityOrFragmentDestroy(fragment);
    }

    public static void onRequestPermissionResult(Activity requester, int requestCode, String[] permissions, int[] grantResults) {
        permissionManager.onRequestPermissionsResult(requester, requestCode, permissions, grantResults);
    }

    public static void onRequestPermissionResult(Fragment requester, int requestCode, String[] permissions, int[] grantResults) {
        permissionManager.onRequestPermissionsResult(requester, requestCode, permissions, grantResults);
    }

}
