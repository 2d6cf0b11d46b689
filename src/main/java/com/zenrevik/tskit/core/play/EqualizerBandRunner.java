/*
 * Runner passing band to PlayManager.setEqualizerBand, which does nothing without a player;
 * exceptions are printed.
 */
package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.core.messagemgr.MessageManager;

class EqualizerBandRunner extends MessageManager.Runner {
    short band;

    @Override public void call() {
        try {
        	PlayManager.getInstance().setEqualizerBand(band);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
