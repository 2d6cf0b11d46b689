/*
 * Android service that creates the playback and download worker threads and exposes
 * AIDLRemoteInterfaceImpl to binding clients. A static initializer tries to load the native "p2p"
 * library. When loading succeeded, onCreate configures JNIP2P. It also attaches an observer that
 * keeps the JNIP2P network switch in step with connectivity, and onDestroy detaches that observer.
 */
package com.zenrevik.tskit.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.zenrevik.p2p.JNIP2P;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.messagemgr.ThreadMessageHandler;
import com.zenrevik.tskit.core.observers.IAppObserver;
import com.zenrevik.tskit.core.observers.ext.AppObserver;
import com.zenrevik.tskit.core.play.PlayManager;
import com.zenrevik.tskit.core.play.download.DownloadMgr;
import com.zenrevik.tskit.global.DeviceInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.NetworkStateUtil;

public final class RemoteService extends Service {

    private static AIDLRemoteInterfaceImpl remoteInterface;

    private static ThreadMessageHandler playHandler;
    private static ThreadMessageHandler downloadHandler;

    /* JNIP2P */

    private static JNIP2P p2p;

    /**
     * False when loading threw; every JNIP2P call in this class is guarded by it.
     */
    public static boolean loaded;

    static {
        // Catches Throwable because a failed library load surfaces as an Error, not an Exception;
        // p2p then stays null.
        try {
            // 加载 p2p 库
            System.loadLibrary("p2p");
            loaded = true;
            p2p = new JNIP2P();
        } catch (Throwable e) {
            loaded = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogMgr.i("traceRemote", "remoteservice oncreate");
        initServices(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_APP, appObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return remoteInterface;
    }

    /**
     * 初始化各个模块功能
     */
    private void initServices(RemoteService service) {
        // 创建消息控制器
        if (playHandler == null) {
            playHandler = new ThreadMessageHandler("play");
            PlayManager.getInstance().init(playHandler);
        }
        if (downloadHandler == null) {
            downloadHandler = new ThreadMessageHandler("download");
            DownloadMgr.init(downloadHandler);
        }
        // Built after playHandler so AIDL playback commands are posted to the "play" thread; since
        // the field is static, it is created once per process and reused by a recreated service.
        if (remoteInterface == null) {
            remoteInterface = new AIDLRemoteInterfaceImpl(playHandler);
        }

        // 初始化 JNIP2P
        if (loaded) {
            JNIP2P.init();
            JNIP2P.enableNetwork(NetworkStateUtil.isNetworkAvailable());
            JNIP2P.SetCachePath(DirUtils.getDirectory(1) + "p2pcache");
            long uid = 0;
            try {
                // A uid that does not parse as a long leaves 0 as the value passed to SetUID.
                uid = Long.parseLong(DeviceInfo.getUid());
            } catch (Exception e) {
            }
            JNIP2P.SetUID(uid);
            JNIP2P.SetInstallSource(DeviceInfo.installSource);
            JNIP2P.SetVersion(DeviceInfo.version);
        }

        // 监听网络变化回调
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_APP, appObserver);
    }

    /**
     * 网络变化时同步 P2P 的网络开关
     */
    private IAppObserver appObserver = new AppObserver() {
        @Override
        public void onAppStateChanged(boolean connected, boolean wifiConnected) {
            // This instance field is initialized before onCreate runs, so it is non-null when
            // attached. It rereads availability from NetworkStateUtil instead of using the
            // connected argument.
            if (loaded) {
                boolean price = NetworkStateUtil.isNetworkAvailable();
                LogMgr.i("RemoteService", "JNIP2P.enableNetwork: " + price);
                JNIP2P.enableNetwork(price);
            }
        }
    };
}
