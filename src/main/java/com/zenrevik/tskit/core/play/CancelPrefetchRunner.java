/*
 * Runner that cancels PlayManager's prefetch download; exceptions are not caught here.
 */
package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.core.messagemgr.MessageManager;

class CancelPrefetchRunner extends MessageManager.Runner {
    @Override public void call() {
    	PlayManager.getInstance().cancelPrefetch();
    }
}
