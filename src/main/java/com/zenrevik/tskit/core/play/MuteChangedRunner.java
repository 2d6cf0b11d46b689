package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.log.LogMgr;

class MuteChangedRunner extends MessageManager.Runner {
    boolean muted;
    PlayManager manager;

    /**
     * Passes muted to onMuteChanged. Does nothing without a delegate, and logs any exception.
     */
    @Override public void call() {
        if (manager.delegate != null) {
            try {
                manager.delegate.onMuteChanged(muted);
            } catch (Throwable e) {
                LogMgr.logThrowable("PlayManager", e);
            }
        }
    }
}
