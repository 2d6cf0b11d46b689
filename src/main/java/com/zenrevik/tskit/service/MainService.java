/*
 * Keeps a long-lived Android service running so the app's playback, download and native p2p layers
 * can be set up and kept alive. The static init starts the service, in the foreground on Android O
 * and later when asked, and binds it. The connection callback then runs initServices, which
 * creates the play and download handler threads, configures the native library when it loaded, and
 * builds the PlayProxy, before notifying app observers of onAppStart. The static connectStatus is
 * shared by init, disconnect, the connection callbacks and onDestroy. Each service instance
 * attaches appObserver in onCreate and detaches it in onDestroy.
 */
package com.zenrevik.tskit.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.zenrevik.p2p.JNIP2P;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.R;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.messagemgr.ThreadMessageHandler;
import com.zenrevik.tskit.core.observers.IAppObserver;
import com.zenrevik.tskit.core.observers.ext.AppObserver;
import com.zenrevik.tskit.core.play.PlayManager;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.core.play.download.DownloadMgr;
import com.zenrevik.tskit.global.DeviceInfo;
import com.zenrevik.tskit.log.KwExceptionHandler;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.playcontrol.PlayHelper;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwFileUtils;
import com.zenrevik.tskit.utils.NetworkStateUtil;

public class MainService extends Service {

    /**
     * Binding lifecycle states; when bindService succeeds, init moves NO_CONNECT to BINDING and
     * any other state to REBINDING.
     */
    private enum ConnectStatus {
        NO_CONNECT,
        BINDING,
        CONNECTED,
        DISCONNECTED,
        REBINDING,
    }

    private static class KwServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            LogMgr.logInfo("MainService", "KwServiceConnection MainService isConnected");
            LogMgr.logInfo("服务", "ServiceConnected:" + connectStatus.name());
            // Setup and the onAppStart notification run only for a bind that init started; in any
            // other state the callback just marks the status CONNECTED.
            if (connectStatus == ConnectStatus.BINDING || connectStatus == ConnectStatus.REBINDING) {
                initServices();
                // Notifies every observer registered for OBSERVER_APP, which includes this
                // service's appObserver once onCreate has attached it.
                MessageManager.getInstance().syncNotify(MessageID.OBSERVER_APP, new MessageManager.Caller<IAppObserver>() {
                    @Override
                    public void call() {
                        ob.onAppStart();
                        LogMgr.logDebug("服务", "onServiceConnected--");
                    }
                });
            }
            connectStatus = ConnectStatus.CONNECTED;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this isConnected reports false until init binds again.
            connectStatus = ConnectStatus.DISCONNECTED;
            LogMgr.logInfo("MainService", "KwServiceConnection MainService onServiceDisconnected");
            LogMgr.logDebug("服务", "onServiceDisconnected--");
        }
    }

    /**
     * One shared connection object, so disconnect passes unbindService the same instance that init
     * passed to bindService.
     */
    private static KwServiceConnection connection = new KwServiceConnection();
    private static ConnectStatus connectStatus = ConnectStatus.NO_CONNECT;
    private static ThreadMessageHandler playHandler;
    private static ThreadMessageHandler downloadHandler;
    private static PlayProxy playProxy;
    public static boolean libraryLoaded;
    /**
     * Remembered from the last init, so getPlayProxy re-inits in the same mode and
     * showForegroundNotification knows whether to promote the service.
     */
    private static boolean foreground;
    private static JNIP2P p2p;

    static {
        // Runs once at class load; any Throwable, such as a missing native library, leaves
        // libraryLoaded false, and every JNIP2P call below is then skipped.
        try {
            System.loadLibrary("p2p");
            libraryLoaded = true;
            p2p = new JNIP2P();
        } catch (Throwable t) {
            libraryLoaded = false;
        }
    }

    /**
     * Returns the cached proxy; when it is null, the service is restarted and rebound and the
     * proxy is built at once instead of waiting for the connection callback.
     */
    public static PlayProxy getPlayProxy() {
        if (playProxy == null) {
            LogMgr.logDebug("服务", "playProxy == null,重新连接一下");
            // The play handler is created here if no connection has run initServices yet, and the
            // proxy is cached so initServices reuses it.
            init(foreground);
            if (playHandler == null) {
                playHandler = new ThreadMessageHandler("play");
                PlayManager.getInstance().init(playHandler);
            }
            playProxy = new PlayProxy(playHandler);
        }
        return playProxy;
    }

    public static void init(boolean foreground) {
        LogMgr.logInfo("服务", "MainService init");
        MainService.foreground = foreground;
        Context appContext = App.getApplication().getApplicationContext();
        Intent intent = new Intent(appContext, MainService.class);
        // A service started with startForegroundService must call startForeground soon after,
        // which onStartCommand does through showForegroundNotification.
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
        // If bindService returns false the status is left unchanged; for example, a first call
        // moves NO_CONNECT to BINDING, and a later call from CONNECTED gives REBINDING.
        if (appContext.bindService(intent, connection, BIND_AUTO_CREATE)) {
            connectStatus = connectStatus == ConnectStatus.NO_CONNECT ? ConnectStatus.BINDING : ConnectStatus.REBINDING;
        }
    }

    public static boolean isConnected() {
        // REBINDING counts as connected, so a repeated init does not make callers see a
        // disconnect.
        return connectStatus == ConnectStatus.CONNECTED || connectStatus == ConnectStatus.REBINDING;
    }

    public static void disconnect() {
        boolean isConnected = isConnected();
        LogMgr.logVerbose("MainService", "disconnect MainService isConnected: " + isConnected);
        Context appContext = App.getApplication().getApplicationContext();
        // Unbinds only when a bind is pending or live; calling unbindService on a connection that
        // is not registered throws IllegalArgumentException, so NO_CONNECT and DISCONNECTED do
        // nothing.
        if (isConnected || connectStatus == ConnectStatus.BINDING) {
            connectStatus = ConnectStatus.DISCONNECTED;
            App.getApplication().getApplicationContext().unbindService(connection);
            Intent intent = new Intent(appContext, MainService.class);
            App.getApplication().getApplicationContext().stopService(intent);
        }
    }

    /**
     * Promotes the service only when init asked for the foreground; it prefers the app's
     * notification, and below O with no app notification it does not promote at all.
     */
    private void showForegroundNotification() {
        if (!MainService.foreground) {
            return;
        }
        Notification notification = App.getNotification();
        if (notification == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The channel id is the package name plus "_audiokit", so it stays stable across
                // calls and createNotificationChannel reuses it.
                String channelId = getPackageName() + '_' + "audiokit";
                NotificationChannel channel = new NotificationChannel(channelId, "audiokit", NotificationManager.IMPORTANCE_LOW);
                // Clearing the sound keeps the channel silent.
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(this, channelId);
                builder.setTicker("音频助手");
                builder.setContentText("音频助手");
                builder.setContentTitle("音频助手");
                builder.setSmallIcon(R.drawable.logo);
                startForeground(0x3fffffff, builder.build());
            }
        } else {
            try {
                // Any exception from startForeground with the app-supplied notification is only
                // printed, and the service keeps running.
                startForeground(0x10703, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each handler and the proxy are created only when null, so the getPlayProxy path and the
     * connection callback share the same objects; the native configuration, however, runs again on
     * every call.
     */
    private static void initServices() {
        if (playHandler == null) {
            playHandler = new ThreadMessageHandler("play");
            PlayManager.getInstance().init(playHandler);
        }
        if (downloadHandler == null) {
            downloadHandler = new ThreadMessageHandler("download");
            DownloadMgr.init(downloadHandler);
        }
        if (libraryLoaded) {
            JNIP2P.init();
            JNIP2P.enableNetwork(NetworkStateUtil.isConnected());
            JNIP2P.SetCachePath(DirUtils.getDirPath(1) + "p2pcache");
            // The uid stays 0 when getAppUid is null or not numeric, because Long.parseLong throws
            // and the exception is swallowed.
            long uid = 0;
            try {
                uid = Long.parseLong(DeviceInfo.getAppUid());
            } catch (Exception e) {
            }
            JNIP2P.SetUID(uid);
            JNIP2P.SetInstallSource(DeviceInfo.testTag);
            JNIP2P.SetVersion(DeviceInfo.appTag);

        }
        // The proxy may already exist if getPlayProxy built it before the connection arrived.
        if (playProxy == null) {
            playProxy = new PlayProxy(playHandler);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A bare Binder with no interface; the bind is used only to track the connection and keep
        // the service alive.
        return new Binder();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        LogMgr.logInfo("MainService", "onCreate: MainService onCreate OSV: " + Build.VERSION.SDK_INT);
        // Stays attached for this instance's lifetime and is detached in onDestroy.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_APP, appObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification();
        // START_STICKY lets the system recreate the service after it is killed, and each restart
        // shows the foreground notification again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        // In the background the status resets to NO_CONNECT, so the next init is a fresh BINDING
        // with full setup; otherwise DISCONNECTED makes the next init a REBINDING.
        if (App.isBackground()) {
            connectStatus = ConnectStatus.NO_CONNECT;
            KwFileUtils.deleteRecursively(DirUtils.getDirPath(14));
        } else {
            connectStatus = ConnectStatus.DISCONNECTED;
        }
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_APP, appObserver);
    }

    @Override
    public final void onLowMemory() {
        // The flag is set before observers get onLowMemory asynchronously, and then garbage
        // collection is requested.
        KwExceptionHandler.sendEnabled = true;
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_APP, new MessageManager.Caller<IAppObserver>() {
            @Override
            public void call() {
                ob.onLowMemory();
            }
        });
        super.onLowMemory();
        System.gc();
    }

    private IAppObserver appObserver = new AppObserver() {

        @Override
        public void onAppStart() {
            super.onAppStart();
            // Installs PlayHelper as the play delegate on every onAppStart notification.
            PlayManager.getInstance().setDelegate(PlayHelper.getInstance());
        }

        @Override
        public void onAppStateChanged(boolean connected, boolean wifiConnected) {
            // Re-syncs the native network flag whenever the connected or wifi flag changes.
            if (libraryLoaded) {
                // The parameters are ignored; the current state is read again from
                // NetworkStateUtil.
                boolean enable = NetworkStateUtil.isConnected();
                LogMgr.logDebug("MainService", "JNIP2P.enableNetwork: " + enable);
                JNIP2P.enableNetwork(enable);
            }
        }
    };
}
