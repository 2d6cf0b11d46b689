/*
 * Implements the permission checks for releases below Android M, where ordinary permissions are
 * granted at install time. Denial is decided from checkSelfPermission, except for the overlay
 * permission, which is read through AppOpsManager by reflection. After a system result,
 * onPermissionResult does not trust grantResults and rechecks every permission itself. It then
 * reports success or shows the settings dialog, whose OK button hands the request back to the
 * shared ManagerPermissions.
 */
package cn.zenrevik.base.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import cn.zenrevik.base.permission.core.Callback;
import cn.zenrevik.base.permission.core.IamUI;
import cn.zenrevik.base.permission.core.ManagerPermissions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BMAdapter implements ManagerPermissions.PlatformAdapter {
    /**
     * Manager that built this adapter; it is used only to restart a request through settings when
     * the user accepts the dialog.
     */
    private ManagerPermissions permissionManager;

    public BMAdapter(ManagerPermissions permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * Resolves the Context used for rechecks. A Fragment that is not attached to an activity
     * yields null, and so does any other requester type.
     */
    private Activity toActivity(Object requester) {
        if (requester instanceof Fragment) {
            return ((Fragment) requester).getActivity();
        } else if (requester instanceof Activity) {
            return (Activity) requester;
        } else {
            return null;
        }
    }


    /**
     * Asks AppOpsManager for the SYSTEM_ALERT_WINDOW op of this app's uid and package. It reads
     * the op constant and calls checkOpNoThrow by reflection. Any exception or missing class,
     * field or method is printed and the method answers false, so the permission then counts as
     * denied.
     */
    public static boolean hasOverlayPermission(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class cls = Class.forName(AppOpsManager.class.getName());

            // The field is static, so the object passed to get is ignored.
            int value = (Integer) (cls.getDeclaredField("OP_SYSTEM_ALERT_WINDOW").get(Integer.class));
            Method method = cls.getMethod("checkOpNoThrow",
                    Integer.TYPE, Integer.TYPE, String.class);
            Object result = method.invoke(appOpsManager, value, uid,pkg);
            Integer integer = (Integer) result;
            // Only MODE_ALLOWED counts; any other mode returned for the op means no overlay
            // permission.
            return integer == AppOpsManager.MODE_ALLOWED;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }  catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    @Override
    public List<String> getDeniedPermissions(Context context, String[] permissions) {

        List<String> deniedPer = new ArrayList<>();
        if (context == null) {
            return deniedPer;
        }

        // The special permissions WRITE_SETTINGS and SYSTEM_ALERT_WINDOW cannot be mixed with
        // others, and the first one found decides the branch below.
        boolean checkSettings = false;
        String checkPer = "";
        for (String per : permissions) {
            if (per.equals(Manifest.permission.WRITE_SETTINGS) || per.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                checkSettings = true;
                checkPer = per;
                break;
            }
        }

        if (checkSettings) {
            // Precondition: a special permission must be the only entry, so an array holding
            // SYSTEM_ALERT_WINDOW and CAMERA throws instead of returning a list.
            if (permissions.length > 1) {
                throw new IllegalArgumentException(
                        "android.Manifest.permission.WRITE_SETTINGS or " +
                                "android.Manifest.permission.SYSTEM_ALERT_WINDOW must check Alone");
            }

            if (checkPer.equals(Manifest.permission.WRITE_SETTINGS)) {
                // WRITE_SETTINGS is treated as granted here

            } else if (checkPer.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                if (!hasOverlayPermission(context))
                    deniedPer.add(checkPer);
            }
        } else {

            // Ordinary permissions are checked one by one, and each one not granted is added. A
            // duplicate in the input therefore appears twice in the result.
            for (String per : permissions) {
                if (ContextCompat.checkSelfPermission(context, per)
                        != PackageManager.PERMISSION_GRANTED) {
                    deniedPer.add(per);
                }
            }
        }
        return deniedPer;
    }


    @Override
    public void onPermissionResult(final Object requester, @Nullable final Callback callback, IamUI requestUi, final int requestCode,
                                   final String[] permissions, final int[] grantResults) {


        // A null or empty result is reported as a cancelled request.
        if (grantResults == null || grantResults.length == 0) {
            if (callback != null) callback.onCancel(requestCode);
            return;
        }
        List<String> deniedPer = new ArrayList<>();
        for (int i = 0, count = grantResults.length; i < count; i++) {
            // The values in grantResults are not read. Each permission is rechecked alone through
            // getDeniedPermissions, which also satisfies the rule that a special permission is
            // checked alone. If toActivity returns null, the check returns an empty list and the
            // permission counts as granted.
            if (getDeniedPermissions(toActivity(requester), new String[]{permissions[i]}).size() != 0) {
                deniedPer.add(permissions[i]);
            }
        }

        //一定要拒绝的权限全部接受，才回调给用户
        if (deniedPer.size() == 0) {
            if (callback != null) {
                callback.onSuccess(requestCode);
            }
        } else {
            // Only the permissions that are still denied are listed in the dialog. Cancel passes
            // the original arrays to onFail, and OK asks the manager to request them again through
            // settings.
            requestUi.showSettingsDialog(deniedPer.toArray(new String[deniedPer.size()]),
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
        }

    }

    @Override
    public boolean requestFromSystem(Object requester, int requestCode, String[] permissions) {
        // Activities go through ActivityCompat, while support Fragments use their own
        // requestPermissions so that the result is delivered to the fragment.
        if (requester instanceof Activity) {
            ActivityCompat.requestPermissions(
                    (Activity) requester, permissions, requestCode);

        } else if (requester instanceof Fragment) {
            ((Fragment) requester).requestPermissions(permissions, requestCode);
        } else {
            // Any other requester, including null, is rejected.
            throw new IllegalArgumentException(requester == null ?
                    "null is not supported" : requester.getClass().getName());
        }
        return true;
    }
}
