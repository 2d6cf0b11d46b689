/*
 * Starts a named background HandlerThread in the constructor and exposes a Handler bound to its
 * Looper; start must come before getLooper, and anything posted runs one item at a time on that
 * thread.
 */
package com.zenrevik.tskit.core.messagemgr;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadMessageHandler {

    private HandlerThread thread = null;
    private Handler handler = null;

    public ThreadMessageHandler() {
        this("mm");
    }

    public ThreadMessageHandler(String tag) {
        this.thread = new HandlerThread("core.ThreadMessageHandler_" + tag);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

}
