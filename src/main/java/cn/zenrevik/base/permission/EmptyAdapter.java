/*
 * Adapter that does no permission work: nothing is ever reported denied, requestFromSystem asks
 * for nothing and answers false, and any result is reported as success.
 */
package cn.zenrevik.base.permission;

import android.content.Context;

import cn.zenrevik.base.permission.core.Callback;
import cn.zenrevik.base.permission.core.IamUI;
import cn.zenrevik.base.permission.core.ManagerPermissions;

import java.util.ArrayList;
import java.util.List;

public class EmptyAdapter implements ManagerPermissions.PlatformAdapter {
    @Override
    public List<String> getDeniedPermissions(Context context, String[] permissions) {
        return new ArrayList<>(0);
    }

    @Override
    public void onPermissionResult(Object requester, Callback callback, IamUI requestUi, int requestCode, String[] permissions, int[] grantResults) {
        // callback is used without a null check, so it must be non-null here.
        callback.onSuccess(requestCode);
    }

    @Override
    public boolean requestFromSystem(Object requester, int requestCode, String[] permissions) {
        return false;
    }
}
