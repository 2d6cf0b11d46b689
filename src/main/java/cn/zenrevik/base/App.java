package cn.zenrevik.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.zenrevik.base.permission.Permission;
import cn.zenrevik.base.permission.PermissionContant;
import cn.zenrevik.base.permission.core.Callback;
import cn.zenrevik.base.servicelevel.ServiceLogMgr;
import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.AppPrivacyPolicy;
import cn.zenrevik.base.util.KwLocationClient;
import cn.zenrevik.base.util.Umeng;
import cn.zenrevik.tingshucar.kwcarplay.KwCarPlay;
import cn.zenrevik.tingshucar.ui.notification.NotificationMgr;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.global.DeviceInfo;
import com.zenrevik.tskit.log.KwExceptionHandler;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.service.MainService;

import java.util.ArrayList;
import java.util.List;

/**
 * The Application of both processes. onCreate starts the SDK for the process it runs in; the rest
 * serves the app's own process: the gate between splash and main flow (init), the exit (exitApp)
 * and the app uid of the service logs.
 */
public class App extends Application {

    /**
     * Process start time in ms; MainActivity logs the start duration from it.
     */
    public static long launchTime;

    private static App instance;

    /**
     * true while MainActivity is resumed; ToastUtils shows its debug toasts only then.
     */
    private static boolean debugFlag;

    /**
     * App uid, the U: field of every service log.
     */
    private static String uid;

    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * The one-time part of init has run.
     */
    private boolean inited;

    /**
     * Set by the first exitApp; KwCarPlay's receiver answers the EXITAPP broadcast with another call.
     */
    private boolean exiting;

    /**
     * Activities alive in this process, finished by exitApp.
     */
    private final List<Activity> activities = new ArrayList<>();

    public interface AppInitCallback {
        void onSuccess();
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        launchTime = System.currentTimeMillis();
        // A ":remote" process is RemoteService's (declared with that process in the manifest); any
        // other is the app's own.
        String processName = currentProcessName();
        if (processName != null && processName.endsWith(":remote")) {
            com.zenrevik.tskit.App.initRemote(this);
        } else {
            // The SDK hands this flag to MainService.init, which then runs as a foreground service.
            com.zenrevik.tskit.App.initMain(this, true);
            registerActivityLifecycleCallbacks(activityTracker);
        }
    }

    private String currentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    private final ActivityLifecycleCallbacks activityTracker = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    /**
     * Gate between the splash and the main flow. The first call starts the parts of the app's own
     * process; every call then asks for the required permissions and, whatever the answer, goes
     * on with callback.onSuccess on the main thread.
     */
    public void init(Activity activity, final AppInitCallback callback) {
        if (!inited) {
            inited = true;
            Thread.setDefaultUncaughtExceptionHandler(new KwExceptionHandler());
            ServiceLogMgr.startLogging();
            KwCarPlay.registerReceivers(this);
            NotificationMgr.getInstance().init();
        }
        Permission.requestPermissions(activity, PERMISSION_REQUEST_CODE, PermissionContant.requiredPermissions, new Callback() {
            @Override
            public void onSuccess(int requestCode) {
                initDone(callback);
            }

            @Override
            public void onFail(int requestCode, String[] permissions, int[] grantResults) {
                initDone(callback);
            }

            @Override
            public void onCancel(int requestCode) {
                initDone(callback);
            }
        }, null);
    }

    private static void initDone(final AppInitCallback callback) {
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Records a normal exit, tells the car system, stops location and the play service, finishes
     * the activities and ends the process the way KwExceptionHandler ends it.
     */
    public void exitApp() {
        if (exiting) {
            return;
        }
        exiting = true;
        ServiceLogUtils.saveNormalExit(true);
        Umeng.onAppExit(this);
        KwCarPlay.unregisterReceivers(this);
        KwCarPlay.sendExitApp(this);
        KwLocationClient.getInstance().release();
        AppPrivacyPolicy.destroy();
        KwTsApi.exit();
        MainService.disconnect();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Reads the app uid kept by the SDK; DeviceInfo starts a fetch when there is none yet.
     */
    public static void loadUid() {
        uid = DeviceInfo.getAppUid();
    }

    /**
     * The same per-launch hook, as the splash fragment names it.
     */
    public static void onWelcomeCreated() {
        loadUid();
    }

    /**
     * Empty until the fetch started by loadUid has stored its answer in the config.
     */
    public static String getUid() {
        if (TextUtils.isEmpty(uid) || "0".equals(uid)) {
            uid = ConfMgr.getString("appconfig", "appuid", "");
        }
        return uid;
    }

    public static boolean isDebugFlag() {
        return debugFlag;
    }

    public static void setDebugFlag(boolean debugFlag) {
        App.debugFlag = debugFlag;
    }
}
