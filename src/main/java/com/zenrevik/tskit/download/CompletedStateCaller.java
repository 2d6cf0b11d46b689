/*
 * A MessageManager caller that reports the bean it holds as COMPLETED through onReport_State,
 * skipping the call when ob is null.
 */
package com.zenrevik.tskit.download;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IDownloadObserver;

class CompletedStateCaller extends MessageManager.Caller<IDownloadObserver> {
    DownloadBean bean;

    @Override
    public void call() {
        if (ob != null) {
            ob.onReport_State(bean, DownloadState.COMPLETED);
        }
    }
}
