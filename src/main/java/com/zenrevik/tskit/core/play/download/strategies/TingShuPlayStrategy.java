/*
 * Names cached audio for a book chapter inside one fixed directory, building each file name from
 * book id, chapter rid and format. Until DownCacheMgr reports the temp file finished, playback
 * uses the task's temp path. The download URL is built from the chapter rid alone.
 */
package com.zenrevik.tskit.core.play.download.strategies;

import android.text.TextUtils;

import com.zenrevik.tskit.core.play.download.DownCacheMgr;
import com.zenrevik.tskit.core.play.download.DownloadTask;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.UrlManagerUtils;

public class TingShuPlayStrategy implements IStrategy {
    /**
     * Resolved once when the class loads and shared by every instance.
     */
    protected static final String baseDir = DirUtils.getDirPath(16);

    @Override
    public boolean isCached(DownloadTask task) {
        return DownCacheMgr.isCached(task.tempPath, task.savePath);
    }

    @Override
    public String getLocalPath(DownloadTask task) {
        String playPath = task.tempPath;
        // Once caching is finished the finished ".audio" name is returned, e.g. book 12, rid 34
        // and no format give baseDir + "tingshu.12.34.aac.audio".
        if (DownCacheMgr.isCacheFinished(task.tempPath)) {
            playPath = baseDir + "tingshu"
                    + "." + task.book.mBookId
                    + "." + task.chapter.mRid
                    + "." + (TextUtils.isEmpty(task.format) ? "aac" : task.format)
                    + "." + "audio";
        }
        return playPath;
    }

    @Override
    public String getCachePath(DownloadTask task) {
        // Same name as the finished file but ending in ".dat"; an empty format falls back to "aac"
        // here too.
        return baseDir + "tingshu"
                + "." + task.book.mBookId
                + "." + task.chapter.mRid
                + "." + (TextUtils.isEmpty(task.format) ? "aac" : task.format)
                + "." + "dat";
    }

    @Override
    public String getDownloadUrl(DownloadTask task, String url) {
        return UrlManagerUtils.buildUrl(task.chapter.mRid, "mp3|aac", "128kmp3");
    }
}
