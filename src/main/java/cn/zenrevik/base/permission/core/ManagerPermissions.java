/*
 * Coordinates runtime permission requests for an Activity or support Fragment, holding a pending
 * request per host until the user answers. requestPermissions asks a PlatformAdapter which
 * permissions are still denied, records a PermissionRequest and shows an IamUI rationale dialog.
 * OK hands off to the adapter's system request, whose outcome returns through
 * onRequestPermissionsResult; cancel reports failure. requestViaSettings opens a settings screen
 * with request code 65535, and onActivityResult rechecks the permissions and either reports
 * success or starts requestPermissions again. Every read or change of the pending list happens
 * while holding that list's monitor, and hosts must forward destroy, activity-result and
 * permission-result events here.
 */
package cn.zenrevik.base.permission.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.zenrevik.base.permission.BMAdapter;
import cn.zenrevik.base.permission.Util;

import java.util.ArrayList;
import java.util.List;

public class ManagerPermissions {

    /**
     * Counts constructions; the instance initializer below makes any second instance trip
     * Util.assertTrue.
     */
    private static int instanceCount;

    static {
        instanceCount = 0;
    }

    /**
     * Requests waiting for a user or system answer, matched to their host by identity; the list
     * object itself is the lock for all of them.
     */
    private final List<PermissionRequest> pendingRequests = new ArrayList<PermissionRequest>();
    /**
     * Created lazily as a BMAdapter on the first requestPermissions call unless setPlatformAdapter
     * supplied one first.
     */
    private PlatformAdapter platformAdapter;
    /**
     * Built on the first requestViaSettings call through Util.createSettingProvider.
     */
    private SysSettingProvider settingProvider;

    {
        instanceCount += 1;
        Util.assertTrue(instanceCount == 1);
    }

    /**
     * Returns the first request whose target is the very same object (identity, not equals), or
     * null when none matches.
     */
    private PermissionRequest findRequest(Object object) {
        synchronized (pendingRequests) {
            for (int i = 0, len = pendingRequests.size(); i < len; i++) {
                PermissionRequest request = pendingRequests.get(i);
                if (request != null && request.target == object) {
                    return request;
                }
            }
        }

        return null;
    }

    /**
     * Walks backwards so removing index i never shifts an entry not yet visited; drops entries
     * whose target or callback was nulled by clearRequest. Caller must hold the list lock.
     */
    private void removeStaleRequests() {
        Util.assertTrue(Thread.holdsLock(pendingRequests));
        for (int i = pendingRequests.size() - 1; i >= 0; i--) {
            PermissionRequest request = pendingRequests.get(i);
            if (request == null || request.callback == null || request.target == null) {
                pendingRequests.remove(i);
            }
        }
    }

    private void clearRequest(PermissionRequest request) {
        if (request == null) {
            return;
        }
        Util.assertTrue(Thread.holdsLock(pendingRequests));
        // Nulling target and callback marks the request stale so the sweep below removes it;
        // callers that still need these values take a copy beforehand.
        request.callback = null;
        request.target = null;
        removeStaleRequests();
    }

    private void handlePermissionResult(Object object, int requestCode, String[] permissions,
                                        int[] grantResults) {
        Util.assertTrue(Thread.holdsLock(pendingRequests));
        PermissionRequest request = findRequest(object);
        if (request == null) {
            return;
        }
        // The copy is taken first because clearRequest nulls callback and target on the original.
        PermissionRequest savedRequest = request.copy();

        clearRequest(request);

        // An empty grantResults array is treated as a cancelled request rather than as a denial.
        if (grantResults.length > 0) {
            platformAdapter.onPermissionResult(object, savedRequest.callback, savedRequest.rationaleUi, requestCode, permissions, grantResults);
        } else if (savedRequest.callback != null) {
            savedRequest.callback.onCancel(requestCode);
        }
    }

    /**
     * Sweeps stale entries before appending, so cleared requests do not pile up; no duplicate
     * check happens here.
     */
    private void addRequest(Object object, Callback callback, int requestCode,
                            String[] permissions, IamUI rationaleUi) {
        Util.assertTrue(Thread.holdsLock(pendingRequests));

        removeStaleRequests();

        PermissionRequest request =
                new PermissionRequest(object, callback, requestCode, permissions, rationaleUi);

        pendingRequests.add(request);
    }

    /**
     * Matches on target identity alone and does not compare the permissions argument, so any
     * pending request for the same host blocks a new one. A null target returns false.
     */
    private boolean hasPendingRequest(Object object, String[] permissions) {
        if (object == null) {
            return false;
        }
        synchronized (pendingRequests) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                PermissionRequest req = pendingRequests.get(i);
                if (req.target == object) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for anything other than an Activity or support Fragment.
     */
    private Activity toActivity(Object object) {
        if (object instanceof Activity) {
            return (Activity) object;
        } else if (object instanceof Fragment) {
            return ((Fragment) object).getActivity();
        }
        return null;
    }

    private Context toContext(Object object) {
        if (object instanceof Activity) {
            return (Activity) object;
        } else if (object instanceof Fragment) {
            return ((Fragment) object).getContext();
        }
        return null;
    }
    /**
     * Delegates to the adapter, so platformAdapter must already be set; callers read a null or
     * empty list as all permissions granted.
     */
    public List<String> getDeniedPermissions(Context context, String[] permissions) {
        return platformAdapter.getDeniedPermissions(context, permissions);
    }
    //*******************************public api***********************************

    public void setPlatformAdapter(PlatformAdapter platformAdapter) {
        this.platformAdapter = platformAdapter;
    }

    /**
     * Denied permissions are computed first, then a pending request for the same target cancels
     * this call; if nothing is denied, onSuccess fires at once and nothing is registered. Example:
     * asking for {A,B} with only B denied shows the rationale for {B}; cancel yields onFail with
     * grant results built from {A,B} and {B}, while OK starts the system request.
     */
    public void requestPermissions(final Object target, final int requestCode,
                                   final String[] permissions, final Callback callback, IamUI rationaleUi) {
        if (null == platformAdapter) {
            platformAdapter = new BMAdapter(ManagerPermissions.this);
        }

        List<String> deniedPermissions = getDeniedPermissions(toActivity(target), permissions);

        // A request for this target is still pending, cancel the new one.
        if (hasPendingRequest(target, permissions)) {
            if (callback != null) {
                callback.onCancel(requestCode);
            }
            return;
        }

        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            if (rationaleUi == null) {
                // Falls back to a default dialog built from the host's context when the caller
                // gave none.
                rationaleUi = Util.createDefaultUi(toContext(target));
            }

            // Registered before the dialog is shown so both dialog handlers and later result
            // callbacks can find it by target.
            synchronized (pendingRequests) {
                addRequest(target, callback, requestCode, permissions, rationaleUi);
            }


            rationaleUi.showRationaleDialog(deniedPermissions.toArray(new String[deniedPermissions.size()]), new IamUI.OnClickCancel() {
                @Override
                public void onClick() {
                    // Cancel drops the pending request before reporting onFail, so a new request
                    // for this host is accepted even from inside the callback.
                    synchronized (pendingRequests) {
                        PermissionRequest request = findRequest(target);
                        clearRequest(request);
                    }
                    if (callback != null) {
                        callback.onFail(requestCode, permissions, Util.toGrantResults(permissions, deniedPermissions));
                    }


                }
            }, new IamUI.OnClickOk() {
                @Override
                public void onClick() {
                    // request by system or cant, callback cancel.
                    if (!platformAdapter.requestFromSystem(target, requestCode, permissions)) {
                        // Reached only when the adapter could not start a system request; a true
                        // return instead leaves the request pending until
                        // onRequestPermissionsResult clears it.
                        synchronized (pendingRequests) {
                            PermissionRequest request = findRequest(target);
                            clearRequest(request);
                        }

                        if (callback != null) {
                            callback.onCancel(requestCode);
                        }
                    }
                }
            });


        } else {
            if (callback != null) {
                callback.onSuccess(requestCode);
            }
        }
    }

    /**
     * Opens a settings screen for the host and registers the request so the matching
     * onActivityResult with code 65535 can recheck the permissions. target must be an Activity or
     * support Fragment or the cast fails; no pending-request check is made here.
     */
    public void requestViaSettings(Object target, int requestCode,
                                   String[] permissions, Callback callback, IamUI rationaleUi) {
        if (settingProvider == null) {
            settingProvider = Util.createSettingProvider();
        }

        Context context;
        if (target instanceof Fragment) {
            context = ((Fragment) target).getContext();
        } else {
            context = (Activity) target;
        }
        Intent intent = settingProvider.get(context);
        // If launching the provider's intent throws, the intent from Util.DefaultSettingProvider
        // is launched instead; an exception from that second launch propagates to the caller.
        try {
            if (target instanceof Fragment) {
                ((Fragment) target).startActivityForResult(intent, 65535);
            } else {
                ((Activity) target).startActivityForResult(intent, 65535);
            }
        } catch (Exception e2) {
            intent = Util.DefaultSettingProvider.createIntent(context);
            if (target instanceof Fragment) {
                ((Fragment) target).startActivityForResult(intent, 65535);
            } else {
                ((Activity) target).startActivityForResult(intent, 65535);
            }
        }


        // Registered after the launch; a null rationaleUi is replaced by the default UI in the
        // PermissionRequest constructor.
        synchronized (pendingRequests) {
            addRequest(target, callback, requestCode, permissions, rationaleUi);
        }

    }

    /**
     * The host should call this when destroyed so no later result or dialog answer finds a request
     * for it.
     */
    public void onActivityOrFragmentDestroy(Object target) {
        PermissionRequest request = findRequest(target);
        if (request == null) {
            return;
        }

        synchronized (pendingRequests) {
            clearRequest(request);
        }

    }

    public void onActivityResult(Object activityOrFragment, int requestCode, int resultCode,
                                 Intent data) {
        // Only results for the settings launch made in requestViaSettings are handled; resultCode
        // and data are never read.
        if (requestCode != 65535) {
            return;
        }

        PermissionRequest request = findRequest(activityOrFragment);
        if (request == null) {
            return;
        }
        // Values are copied out before clearRequest nulls them on the original.
        PermissionRequest savedRequest = request.copy();

        synchronized (pendingRequests) {
            clearRequest(request);
        }


        String[] permissions = savedRequest.permissions;
        int reqCode = savedRequest.requestCode;
        Callback reqCallback = savedRequest.callback;
        IamUI reqRationaleUi = savedRequest.rationaleUi;


        List<String> deniedPermissions =
                platformAdapter.getDeniedPermissions(toActivity(activityOrFragment), permissions);

        // Example: settings opened for {A,B}; if both are now granted onSuccess fires, and if B is
        // still denied requestPermissions runs again with the saved code, callback and UI, showing
        // the rationale for {B}. The request was cleared above, so the pending check there does
        // not cancel it.
        if (deniedPermissions == null || deniedPermissions.size() == 0) {
            if (reqCallback != null) {
                reqCallback.onSuccess(reqCode);
            }
        } else {
            requestPermissions(activityOrFragment, reqCode, permissions,
                    reqCallback, reqRationaleUi);
        }
    }

    /**
     * The host forwards its permission-result callback here; handling runs under the list lock.
     */
    public void onRequestPermissionsResult(Object object, int requestCode,
                                           String[] permissions, int[] grantResults) {
        synchronized (pendingRequests) {
            handlePermissionResult(object, requestCode, permissions, grantResults);
        }
    }

    /**
     * Inner rather than static because its constructor uses the outer toContext to build a default
     * UI; target and callback stay mutable so clearRequest can mark it stale.
     */
    private class PermissionRequest {
        private final int requestCode;
        private final String[] permissions;
        private Object target;
        private Callback callback;
        private IamUI rationaleUi;

        private PermissionRequest(Object target, Callback callback, int requestCode,
                                  String[] permissions, IamUI rationaleUi) {
            this.target = target;
            this.callback = callback;
            this.requestCode = requestCode;
            this.permissions = permissions;
            this.rationaleUi = rationaleUi;

            if (this.rationaleUi == null) {
                this.rationaleUi = Util.createDefaultUi(toContext(target));
            }
        }

        private PermissionRequest copy() {
            return new PermissionRequest(target, callback, requestCode,
                    permissions, rationaleUi);
        }
    }

    /**
     * requestFromSystem returns whether a system request was started, and false leads to onCancel;
     * getDeniedPermissions returns the still-denied subset, where callers read null or empty as
     * all granted.
     */
    public interface PlatformAdapter {
        boolean requestFromSystem(Object target, int requestCode, String[] permissions);

        void onPermissionResult(Object object, Callback callback, IamUI rationaleUi,
                                int requestCode, String[] permissions, int[] grantResults);

        List<String> getDeniedPermissions(Context context, String[] permissions);
    }
}
