/*
 * Runs a minimal started and bound service that tracks the same binding states as MainService but
 * does no setup on connect. Apart from recording those states, its only behaviour is passing
 * low-memory events on to app observers.
 */
package com.zenrevik.tskit.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IAppObserver;
import com.zenrevik.tskit.log.KwExceptionHandler;
import com.zenrevik.tskit.log.LogMgr;

public class TestService extends Service {

    private enum ConnectStatus {
        NO_CONNECT,
        BINDING,
        CONNECTED,
        DISCONNECTED,
        REBINDING,
    }

    /**
     * Records only the status; no services are set up and no observers are notified on connect.
     */
    private static class KwServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            LogMgr.logInfo("TestService", "KwServiceConnection TestService isConnected");
            LogMgr.logInfo("服务", "ServiceConnected:" + connectStatus.name());

            connectStatus = ConnectStatus.CONNECTED;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connectStatus = ConnectStatus.DISCONNECTED;
            LogMgr.logInfo("TestService", "KwServiceConnection TestService onServiceDisconnected");
            LogMgr.logDebug("服务", "onServiceDisconnected--");
        }
    }

    private static KwServiceConnection connection = new KwServiceConnection();
    private static ConnectStatus connectStatus = ConnectStatus.NO_CONNECT;

    /**
     * Always starts the service as a plain background service, never in the foreground, and then
     * binds it; when the bind succeeds, NO_CONNECT becomes BINDING and any other state becomes
     * REBINDING.
     */
    public static void init() {
        LogMgr.logInfo("服务", "TestService init");
        Context appContext = App.getApplication().getApplicationContext();
        Intent intent = new Intent(appContext, TestService.class);
        appContext.startService(intent);
        if (appContext.bindService(intent, connection, BIND_AUTO_CREATE)) {
            connectStatus = connectStatus == ConnectStatus.NO_CONNECT ? ConnectStatus.BINDING : ConnectStatus.REBINDING;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A bare Binder with no interface; binding only keeps the service alive and feeds the
        // status.
        return new Binder();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; no notification is shown
        // here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unlike in MainService, connectStatus is not reset here, so only the connection callbacks
        // change it after init.
        super.onDestroy();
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
}
