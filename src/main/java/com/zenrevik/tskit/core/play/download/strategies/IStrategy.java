/*
 * Rules a download type supplies: cache check, playable path, cache file path and download URL.
 */
package com.zenrevik.tskit.core.play.download.strategies;

import com.zenrevik.tskit.core.play.download.DownloadTask;

public interface IStrategy {
    boolean isCached(DownloadTask task);
    String getLocalPath(DownloadTask task);
    String getCachePath(DownloadTask task);
    String getDownloadUrl(DownloadTask task, String rid);
}
