package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.log.LogMgr;

class IndexRunner extends MessageManager.Runner {
    int index;
    PlayManager manager;
    
    /**
     * Passes index to onVolumeChanged. Does nothing without a delegate, and logs any exception.
     */
    @Override public void call() {
        if (manager.delegate != null) {
            try {
                manager.delegate.onVolumeChanged(index);
            } catch (Throwable e) {
                LogMgr.logThrowable("PlayManager", e);
            }
        }
    }
}
