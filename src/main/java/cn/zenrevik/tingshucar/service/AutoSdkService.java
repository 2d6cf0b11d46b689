/*
 * Android service that hands the same binder instance to every client that binds. It is started
 * without stickiness, so the system does not restart it after killing it.
 */
package cn.zenrevik.tingshucar.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AutoSdkService extends Service{
    private AutoSdkAidlImpl aidlImpl;
    public AutoSdkService() {
        aidlImpl = new AutoSdkAidlImpl();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return aidlImpl;
    }
}
