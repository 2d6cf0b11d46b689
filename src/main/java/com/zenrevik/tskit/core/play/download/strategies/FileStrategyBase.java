/*
 * Keeps the file at the task's save path, uses that path with ".dat" appended as the cache file,
 * and checks the cache through DownCacheMgr with the temp and save paths; it supplies no download
 * URL.
 */
package com.zenrevik.tskit.core.play.download.strategies;

import com.zenrevik.tskit.core.play.download.DownCacheMgr;
import com.zenrevik.tskit.core.play.download.DownloadTask;

public class FileStrategyBase implements IStrategy {
    @Override
    public boolean isCached(DownloadTask task) {
        return DownCacheMgr.isCached(task.tempPath, task.savePath);
    }

    /**
     * For example, "/x/a.mp3" becomes "/x/a.mp3.dat".
     */
    public static String withDatSuffix(String path) {
        return path + ".dat";
    }

    @Override
    public String getLocalPath(DownloadTask task) {
        return task.savePath;
    }

    @Override
    public String getCachePath(DownloadTask task) {
        return withDatSuffix(task.savePath);
    }

    @Override
    public String getDownloadUrl(DownloadTask task,String rid) {
        return null;
    }
}
