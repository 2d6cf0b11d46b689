/*
 * Runner passing equalizer to PlayManager.setEqualizer, which also keeps it for later players; set
 * the field before posting, and exceptions are printed.
 */
package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.open.bean.EqualizerItem;

class EqualizerRunner extends MessageManager.Runner {
    EqualizerItem equalizer;

    @Override public void call() {
        try {
        	PlayManager.getInstance().setEqualizer(equalizer);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
