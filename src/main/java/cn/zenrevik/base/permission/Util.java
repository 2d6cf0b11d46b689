/*
 * Support code for the permission flow. It provides a debug-only assertion, a default dialog UI
 * that turns button presses into the flow's ok and cancel callbacks, a converter from a denied
 * list to Android-style grant results, and intents for the app details screen or the general
 * settings screen. Everything is static and keeps no state between calls.
 */
package cn.zenrevik.base.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import cn.zenrevik.base.permission.core.IamUI;
import cn.zenrevik.base.permission.core.SysSettingProvider;

import com.zenrevik.tskit.App;

import java.util.List;

public final class Util {

    private Util() {
    }

    /**
     * A broken assumption fails loudly only in a debuggable build; a release build goes on.
     */
    public static void assertTrue(boolean condition) {
        // debuggable is read from the SDK's App class, not from cn.zenrevik.base.App. In a release
        // build a false condition passes silently.
        if (!condition && App.debuggable) {
            throw new AssertionError();
        }
    }

    /**
     * Plain dialogs that name the permissions; the cancel button, back and an outside tap all
     * count as cancel.
     */
    public static IamUI createDefaultUi(final Context context) {
        // A new anonymous UI is made per call and holds the given context for its dialogs, so it
        // needs a context that can show an AlertDialog, such as an Activity.
        return new IamUI() {
            @Override
            public void showRationaleDialog(String[] perms, OnClickCancel cancelCallback, OnClickOk okCallback) {
                // The permissions are shown as their raw strings, one per line.
                show("需要以下权限才能正常使用：\n" + TextUtils.join("\n", perms), cancelCallback, okCallback);
            }

            @Override
            public void showSettingsDialog(String[] perms, OnClickCancel cancelCallback, OnClickOk okCallback) {
                show("以下权限已被拒绝，请在设置中开启：\n" + TextUtils.join("\n", perms), cancelCallback, okCallback);
            }

            private void show(String message, final OnClickCancel cancelCallback, final OnClickOk okCallback) {
                new AlertDialog.Builder(context)
                        .setTitle("权限申请")
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button also dismisses the dialog.
                                okCallback.onClick();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A button press dismisses rather than cancels, so the cancel
                                // listener below does not fire as well. The cancel callback runs
                                // once per dialog.
                                cancelCallback.onClick();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cancelCallback.onClick();
                            }
                        })
                        .show();
            }
        };
    }

    /**
     * One result per permission, in the same order: denied for those in the denied list.
     */
    public static int[] toGrantResults(String[] permissions, List<String> denied) {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // A permission not in denied counts as granted. For example, [CAMERA, RECORD_AUDIO]
            // with denied [RECORD_AUDIO] gives [PERMISSION_GRANTED (0), PERMISSION_DENIED (-1)].
            // contains makes this a linear scan for each entry.
            results[i] = denied.contains(permissions[i]) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        return results;
    }

    /**
     * The app's own details page, where its permissions are switched on.
     */
    public static SysSettingProvider createSettingProvider() {
        return new SysSettingProvider() {
            @Override
            public Intent get(Context context) {
                // The data URI has the form package:<package name>, which picks this app's own
                // details page.
                return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null));
            }
        };
    }

    public static class DefaultSettingProvider {
        /**
         * The general settings screen, for a device without the app details page.
         */
        public static Intent createIntent(Context context) {
            // The context is not used; the intent opens the system settings root.
            return new Intent(Settings.ACTION_SETTINGS);
        }
    }
}
