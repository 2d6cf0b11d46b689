package com.zenrevik.tskit.download;

import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;

import java.util.List;

/**
 * Download operations keyed by rid. getDownloadsByBook filters by bookId, and the callbacks report
 * checks and success.
 */
public interface ITSDownloadMgr {

    /**
     * Answers asynchronously whether this chapter may be downloaded.
     */
    interface IsCanDownloadCallBack {
        /**
         *
         * @param isCanDonw true代表可以下载，反之
         */
        void isCanDownload(boolean isCanDonw);
    }

    interface IDownCallBack {
        void succeed();
    }

    void startDownload(long rid);

    void downloadChapter(BookBean bookBean, ChapterBean chapterBean, IDownCallBack callBack);

    void checkCanDownload(BookBean bookBean, ChapterBean chapterBean, IsCanDownloadCallBack callBack);

    void downloadChapters(final BookBean bookBean, List<ChapterBean> beans);

    void startDownloads(List<Long> rids);

    void pauseAll();

    void waitDownload(final long rid);

    void deleteDownloads(List<Long> rids);

    void resumeAll();

    void resumeDownload(final long rid);

    void deleteAll();

    void removeDownload(final long rid);

    DownloadBean getDownloadBean(final long rid);

    List<DownloadBean> getAllDownloads();

    List<DownloadBean> getDownloadsByBook(final long bookId);

    List<DirBean> getDirs();
}
