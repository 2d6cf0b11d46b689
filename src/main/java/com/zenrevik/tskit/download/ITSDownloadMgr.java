/*
 * Declares the download manager's operations: queueing chapters of a book, starting, pausing,
 * deleting and querying tasks by rid or book id, and reloading. The default methods at the end are
 * alternative names that forward unchanged to the primary ones, so an implementation only has to
 * supply the abstract methods.
 */
package com.zenrevik.tskit.download;

import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;

import java.util.List;

public interface ITSDownloadMgr {

    /**
     * Receives the answer of checkDownloadPay, whether the chapter may be downloaded.
     */
    interface IsCanDownloadCallBack {
        /**
         *
         * @param isCanDonw true代表可以下载，反之
         */
        void isCanDownload(boolean isCanDonw);
    }

    /**
     * Callback given to download and addTask; succeed carries no data.
     */
    interface IDownCallBack {
        void succeed();
    }

    void startTask(long rid);

    void download(BookBean bookBean, ChapterBean chapterBean, IDownCallBack callBack);

    void checkDownloadPay(BookBean bookBean, ChapterBean chapterBean, IsCanDownloadCallBack callBack);

    void downloadChapters(final BookBean bookBean, List<ChapterBean> beans);

    void startTasks(List<Long> rids);

    void startAllTasks();

    void pauseTask(final long rid);

    void markTasksNeedVip(List<Long> rids);

    void pauseAllTasks();

    void deleteTask(final long rid);

    void deleteAll();

    void removeDownload(final long bookId);

    DownloadBean getDownloadBean(final long rid);

    List<DownloadBean> getDownloadingTasks();

    List<DownloadBean> getDownloadsByBook(final long bookId);

    List<DirBean> getDirs();

    void reload();

    /* other names for the same calls */

    default void addTask(BookBean bookBean, ChapterBean chapterBean, IDownCallBack callBack) {
        download(bookBean, chapterBean, callBack);
    }

    default void deleteBook(long bookId) {
        removeDownload(bookId);
    }

    default DownloadBean getTask(long rid) {
        return getDownloadBean(rid);
    }

    default DownloadBean getDownload(long rid) {
        return getDownloadBean(rid);
    }

    default DownloadBean findTask(long rid) {
        return getDownloadBean(rid);
    }

    default List<DownloadBean> getDownloadingList() {
        return getDownloadingTasks();
    }

    /**
     * getFinishedTasks and getBookDownloads both return getDownloadsByBook(bookId) as is, just as
     * getFinishedBooks and getDirList both return getDirs().
     */
    default List<DownloadBean> getFinishedTasks(long bookId) {
        return getDownloadsByBook(bookId);
    }

    default List<DownloadBean> getBookDownloads(long bookId) {
        return getDownloadsByBook(bookId);
    }

    default List<DirBean> getFinishedBooks() {
        return getDirs();
    }

    default List<DirBean> getDirList() {
        return getDirs();
    }
}
