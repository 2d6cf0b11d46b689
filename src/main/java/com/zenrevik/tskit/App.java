/*
 * Holds process-wide static state for the library (the Application, a Handler, a background flag,
 * a notification and a start time) and starts its modules. initMain or initRemote must be called
 * on the main thread. Each stores the Application first and then runs start, which reads the
 * debuggable flag and initializes the shared modules. Only the "main" process also starts the main
 * service, API, playback, recent and subscribe managers.
 */
package com.zenrevik.tskit;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.modulemgr.ModMgr;
import com.zenrevik.tskit.global.DeviceInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.mgr.cloud.RecentMgr;
import com.zenrevik.tskit.mgr.subscribe.SubscribeMgrImpl;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.playcontrol.PlayHelper;
import com.zenrevik.tskit.service.MainService;
import com.zenrevik.tskit.utils.NetworkStateUtil;

public class App {
    public static boolean debuggable;


    public static App getInstance() {
        return SingleInner.instance;
    }



    private static class SingleInner {
        static App instance = new App();
    }

    private App() {

    }

    private static Application application;
    private static Handler mainHandler;

    static {
        // Handler() binds to the looper of the thread that loads this class, so App must first be
        // touched on a thread that has a looper, normally the main thread.
        mainHandler = new Handler();
    }
    private static volatile boolean background = false;

    /**
     * Captures the id of whichever thread first loads the class, not necessarily the thread that
     * later calls initMain.
     */
    private static long mainThreadId = Thread.currentThread().getId();
    private static Notification notification = null;

    public static long startTime = 0L;

    public static void initRemote(Application application) {
        // A second init only logs a warning; it still replaces the stored Application and reruns
        // every module init.
        if (App.application != null) {
            LogMgr.logWarn("KwTsApi", "重复初始化！！！");
        }
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("只能在主线程初始化");
        }
        // Must be set before start, since checkDebuggable and the module inits read it through
        // getApplication.
        App.application = application;
        getInstance().start("remote", false);
    }

    public static void initMain(Application application, boolean log2file) {
        if (App.application != null) {
            LogMgr.logWarn("KwTsApi", "重复初始化！！！");
        }
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("只能在主线程初始化");
        }
        App.application = application;
        getInstance().start("main", log2file);
    }

    public static void setNotification(Notification _notification) {
        notification = _notification;
    }

    private void start(String process, boolean log2file) {
        checkDebuggable();
        initModules(process, log2file);
    }

    public static void setBackground(boolean b) {
        background = b;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    /**
     * Dereferences application, so it throws NullPointerException if called before either init.
     */
    public Context getApplicationContext() {
        return application.getApplicationContext();
    }

    private void initModules(String process, final boolean log2file) {
        LogMgr.init();
        LogMgr.setEnabled(true);
        NetworkStateUtil.init();
        DeviceInfo.init();
        ModMgr.getShieldMgr().init();
        startTime = System.currentTimeMillis();

        if ("main".equals(process)) {

            // MainService.init is passed to MessageManager.asyncRun, while the calls below run
            // directly on this thread.
            MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                @Override
                public void call() {
                    MainService.init(log2file);
                }
            });
            KwTsApi.init();
            PlayHelper.getInstance().init();

            RecentMgr.getInstance().start();
            SubscribeMgrImpl.getInstance().init();

        }
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static boolean isBackground() {
        return background;
    }

    public static long getMainThreadId() {
        return mainThreadId;
    }

    public static Notification getNotification() {
        return notification;
    }

    private void checkDebuggable() {
        try {
            PackageManager pm = getApplication().getPackageManager();
            PackageInfo info = pm.getPackageInfo(getApplication().getPackageName(), 0);
            // On NameNotFoundException the flag keeps its earlier value, which is false unless set
            // before.
            debuggable = 0 != (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
