/*
 * Runner that cancels PlayManager's pending download when run, silently discarding any exception
 * thrown.
 */
package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.core.messagemgr.MessageManager;

class CancelDownloadRunner extends MessageManager.Runner {
    @Override public void call() {
        try {
        	PlayManager.getInstance().cancelPendingDownload();
        } catch (Throwable e) {

        }
    }
}
