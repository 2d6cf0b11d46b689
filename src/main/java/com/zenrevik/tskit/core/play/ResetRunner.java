/*
 * Runner that stops the current player through PlayManager.reset, swallowing any exception.
 */
package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.core.messagemgr.MessageManager;

class ResetRunner extends MessageManager.Runner {
    @Override public void call() {
        try {
        	PlayManager.getInstance().reset();
        } catch (Throwable e) {

        }
    }
}
