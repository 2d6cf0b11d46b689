package com.zenrevik.tskit.log;

import com.zenrevik.tskit.core.observers.ext.AppObserver;

/**
 * Starts a non-forced offline-log upload whenever the first flag is true.
 */
final class KwExceptionHandler$3 extends AppObserver {
    @Override
    public void onAppStateChanged(final boolean b, final boolean b2) {
        if (b) {
            KwExceptionHandler.uploadPendingLogs(false);
        }
    }
}
