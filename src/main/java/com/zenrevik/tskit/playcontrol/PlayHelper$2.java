package com.zenrevik.tskit.playcontrol;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IPlayControlObserver;

/**
 * Notifies observers of the helper's playMode, read when call runs, not at construction.
 */
class MyCaller extends MessageManager.Caller<IPlayControlObserver> {
        PlayHelper st;

        MyCaller(PlayHelper s) {
            this.st = s;
        }

        @Override
        public void call() {
            ((IPlayControlObserver) ob).onPlayModeChanged(st.playMode);
        }
    }
