package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.log.LogMgr;

class VolumeChangedRunner extends MessageManager.Runner {
    int volume;
    PlayManager manager;
    
    /**
     * Passes volume to onVolumeChanged. Does nothing without a delegate, and logs any exception.
     */
    @Override public void call() {
        if (manager.delegate != null) {
            try {
                manager.delegate.onVolumeChanged(volume);
            } catch (Throwable e) {
                LogMgr.logThrowable("PlayManager", e);
            }
        }
    }
}
