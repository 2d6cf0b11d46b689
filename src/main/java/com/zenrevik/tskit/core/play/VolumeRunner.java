/*
 * Runner posted by PlayManager.setVolume. It reads the music stream's current volume and tells the
 * delegate whether it is muted (volume 0) and what the volume is. manager must be set, and without
 * a delegate it does nothing.
 */
package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.log.LogMgr;

class VolumeRunner extends MessageManager.Runner {
    PlayManager manager;
    
    @Override public void call() {
        if (manager.delegate != null) {
            try {
                boolean mute = manager.isMuted();
                manager.delegate.onMuteChanged(mute);
                manager.delegate.onVolumeChanged(manager.getVolume());
            } catch (Throwable e) {
                LogMgr.logThrowable("PlayManager", e);
            }
        }
    }
}
