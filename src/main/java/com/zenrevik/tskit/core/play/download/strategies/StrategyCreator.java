/*
 * Maps a download type to its strategy; TINGSHU and TSPREFETCH both get a new TingShuPlayStrategy
 * each call.
 */
package com.zenrevik.tskit.core.play.download.strategies;

import com.zenrevik.tskit.core.play.download.DownloadProxy;

public class StrategyCreator {

    public static final IStrategy createStrategy(DownloadProxy.DownType downType) {
        IStrategy strategy = null;
        switch (downType) {
            case TINGSHU:
            case TSPREFETCH:
                strategy = new TingShuPlayStrategy();
                break;
        }
        // Any other type leaves this null, so callers must handle a missing strategy.
        return strategy;
    }
}
