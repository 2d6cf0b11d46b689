package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.log.LogMgr;

class LoopStateRunner extends MessageManager.Runner {
    boolean enabled;
    PlayManager manager;

    /**
     * Passes enabled to onMuteChanged. Does nothing without a delegate, and logs any exception.
     */
    @Override public void call() {
        if (manager.delegate != null) {
            try {
                manager.delegate.onMuteChanged(enabled);
            } catch (Throwable e) {
                LogMgr.logThrowable("PlayManager", e);
            }
        }
    }
}
