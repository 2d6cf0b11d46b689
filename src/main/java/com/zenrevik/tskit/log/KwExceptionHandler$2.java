package com.zenrevik.tskit.log;

import com.zenrevik.tskit.core.messagemgr.MessageManager;

/**
 * Message-queue job that starts a non-forced offline-log upload.
 */
final class KwExceptionHandler$2 extends MessageManager.Runner {
    @Override
    public void call() {
        KwExceptionHandler.uploadPendingLogs(false);
    }
}
