// Stand-in for the Baidu location SDK (com.baidu.location), which no Maven registry serves.
// Only the members that cn.zenrevik.base.util.KwLocationClient calls. This host has no
// positioning source, so the client keeps its options, listeners and started state but never
// reports a location fix.
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {

    private final Context context;
    private LocationClientOption option;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /**
     * 0 when the request is taken (the client is started), 1 when the client is not started.
     * No fix follows either way, so no listener is called.
     */
    public int requestLocation() {
        return started ? 0 : 1;
    }
}
