/*
 * Holds the permissions the app requires; both fields refer to the same array object, so changing
 * one changes the other.
 */
package cn.zenrevik.base.permission;

import android.Manifest;

public final class PermissionContant {
    public static final String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    public static final String[] REQUIRED_PERMISSIONS = requiredPermissions;
}
