package com.zenrevik.tskit.core.play.download;

import android.os.Handler;

import com.zenrevik.tskit.core.play.download.strategies.FileStrategyBase;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.service.AIDLDownloadDelegate;
import com.zenrevik.tskit.service.DownloadDelegate;

/**
 * Adds tasks to one download group (DownloadMgr.forGroup).
 */
public final class DownloadProxy {

    public enum DownGroup {
        TINGSHU
    }

    /**
     * TINGSHU caches a chapter for playing, TSPREFETCH fetches the next chapter ahead of time; both
     * write to the play cache (see StrategyCreator).
     */
    public enum DownType {
        TINGSHU,
        TSPREFETCH
    }

    DownloadProxy() {
    }

    /**
     * Returns the task id. The delegate's callbacks run on handler.
     */
    public int addTask(BookBean book, ChapterBean chapter, DownType type, DownloadDelegate delegate, Handler handler) {
        DownloadTask task = new DownloadTask(book, chapter, type);
        task.delegate = delegate;
        task.handler = handler;
        return DownloadMgr.addTask(task);
    }

    /**
     * A file for the remote player's client: tag is the file's URL, and the file is saved at
     * savePath (FileStrategyBase). The client's delegate takes no events, so the task reports
     * nothing.
     */
    public int addTask(String savePath, String tag, DownType type, AIDLDownloadDelegate delegate, Handler handler) {
        ChapterBean chapter = new ChapterBean();
        chapter.mResPath = tag;
        DownloadTask task = new DownloadTask(new BookBean(), chapter, type);
        task.savePath = savePath;
        task.strategy = new FileStrategyBase();
        task.handler = handler;
        return DownloadMgr.addTask(task);
    }
}
