/*
 * Manages chapter downloads for books by keeping each Downloader in static maps keyed by rid and
 * sorting them per bookId into waiting and finished lists ordered by bean.index. A new task starts
 * only when hasActiveDownload reports none, and activeIds tracks the rids that have been started.
 * Downloaders post events to the Handler, which writes beans through DbManager and reacts to
 * errors. When a task stops, onDownloadStopped and startNext pick the next waiting task,
 * preferring the same book. The constructor restores tasks from the database, refreshState
 * reconciles each bean's status with the files on disk, and observers hear of state, progress,
 * deletions and list changes through MessageManager.asyncNotify.
 */
package com.zenrevik.tskit.download;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IAppObserver;
import com.zenrevik.tskit.core.observers.IDownloadObserver;
import com.zenrevik.tskit.core.observers.IPlayControlObserver;
import com.zenrevik.tskit.core.observers.IPlaylistObserver;
import com.zenrevik.tskit.core.observers.ext.AppObserver;
import com.zenrevik.tskit.db.DbManager;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.constants.Constants;
import com.zenrevik.tskit.service.PlayDelegate;
import com.zenrevik.tskit.utils.ChargeUtil;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwFileUtils;
import com.zenrevik.tskit.utils.MultiOperationUtil;
import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.utils.StringUtil;
import com.zenrevik.tskit.utils.toast.KwToast;
import com.zenrevik.tskit.verify.AbstractChargeBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 类说明: 听书下载管理实现类
 */

public class DownAgentImpl implements ITSDownloadMgr {
    // active download tasks
    private static HashSet<Long> activeIds = new HashSet<>();
    // all downloaders:
    private static Map<Long, Downloader> downloaders = new HashMap<>();
    /**
     * Maps bookId to that book's downloaders that were not finished when added; addToList keeps
     * each list ordered by bean.index.
     */
    private static Map<Long, List<Downloader>> waitingLists = new HashMap<>();
    /**
     * Maps bookId to that book's completed downloaders, ordered the same way; a downloader added
     * to one of these maps through addToList is first removed, by rid, from the other.
     */
    private static Map<Long, List<Downloader>> finishedLists = new HashMap<>();

    /**
     * Holds the observer attached in init.
     */
    private IAppObserver appObserver;
    /**
     * Book whose error last triggered pauseOnError; when wifi comes back, the observer from init
     * retries failed tasks and restarts only this book's waiting list. It is 0 until an error
     * occurs.
     */
    private long lastErrorId = 0l;// 下载发生错误时的bookId

    /**
     * Set by pauseAllTasks and consumed by the next PROGRESS_REPORT, which turns that bean into
     * PAUSE. startDownloader clears it so a stale flag cannot hit a newly started task.
     */
    private boolean paused = false;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so events posted by Downloaders run there one at a time. msg.what is a DownloadEvent
     * ordinal and msg.obj the DownloadBean. msg.arg1 is a state ordinal, a file length or a
     * DownloadError ordinal, depending on the event.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final DownloadBean bean = msg == null ? null : ((DownloadBean) msg.obj);
            if (bean == null) {
                return;
            }

            // msg.what must be a valid DownloadEvent ordinal, or the values() lookup throws.
            final DownloadEvent event = DownloadEvent.values()[msg.what];
            switch (event) {
                case STATE_CHANGED:
                    // 状态有变化，必须更新到db
                    DbManager.getInstance().updateDownload(bean);
                    // Persisting first means the database already holds the new status when
                    // onStateChanged moves lists and observers are told.
                    onStateChanged(bean, msg.arg1);
                    break;
                case PROGRESS_REPORT:
                    // 进度汇报，回调出去，同时更新到数据库
                    if (paused) {
                        // 主动暂停当前下载，需要改变状态
                        bean.status = DownloadState.PAUSE;
                        paused = false;
                    }
                    // Progress reaches the database only when tryAcquire grants the shared key
                    // (called with 5 * 1000) or the bean reaches 100, so the final value is stored
                    // even when throttled; observers still receive every report.
                    if (MultiOperationUtil
                            .tryAcquire("db_report_progress_func",
                                    5 * 1000) || bean.progress == 100) {
                        DbManager.getInstance().updateDownload(bean);
                    }
                    MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TS_DOWNLOAD,
                            new MessageManager.Caller<IDownloadObserver>() {
                                @Override
                                public void call() {
                                    ob.onReport_Progress(bean, bean.progress);
                                }
                            });
                    break;
                case FILELENGTH_REPORT:
                    // The length is stored by rid, apart from a full bean update, and copied to a
                    // final local for the observer callback.
                    DbManager.getInstance().updateFileLength(bean.rid, msg.arg1);
                    final int fileLength = msg.arg1;
                    MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TS_DOWNLOAD,
                            new MessageManager.Caller<IDownloadObserver>() {
                                @Override
                                public void call() {
                                    ob.onReport_FileLength(bean, fileLength);
                                }
                            });
                    break;
                // Checks run in order: with no network, every download is paused; on a space or
                // daily-limit error, a toast is shown and every download is paused. Any other
                // error, including an unreadable error ordinal, marks only this bean FAILED.
                case ERROR:
                    DbManager.getInstance().updateDownload(bean);
                    if (!NetworkStateUtil.isConnected()) {
                        // 网络已经断开，暂停所有下载就好了。
                        pauseOnError(bean.bookId);
                        // Returns without calling onStateChanged, so this bean is neither moved
                        // nor reported here; pauseOnError has already cleared activeIds.
                        return;
                    }
                    try {
                        // An out-of-range arg1 throws, lands in the catch below and falls through
                        // to the FAILED handling.
                        DownloadError error = DownloadError.values()[msg.arg1];
                        if (error == DownloadError.NOT_ENOUGH_SPACE) {
                            KwToast.show(Constants.TIP_NO_SPACE);
                            pauseOnError(bean.bookId);
                            return;
                        }
                        if (error == DownloadError.LIMITED) {
                            KwToast.show("今天下载已到%d上限，明天再来哦");
                            pauseOnError(bean.bookId);
                            return;
                        }
                        // This only shows a toast; the error still falls through to the FAILED
                        // handling.
                        if (error == DownloadError.NETWORK_DISCONNECTED && NetworkStateUtil.isMetered() ) {
                            KwToast.show("已开启仅wifi联网，开启网络后自动下载下载列表的栏目");
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                    // 其它错误，只处理当前下载，即将其标记为FAILED。
                    onStateChanged(bean, DownloadState.FAILED.ordinal());
                    break;
                default:
                    break;
            }
        }

    };

    public DownAgentImpl() {
        // Tasks are restored from the database and the app observer attached as soon as the object
        // is built; the static maps are shared with any other instance.
        init();
    }

    /**
     * Makes one pass over a book's waiting list. The first unfinished download-type task becomes
     * pending unless a download was already active at construction, and later matching tasks get
     * setWaiting(false). Completed and cache-only tasks are skipped. Example: with nothing active,
     * the list [completed A, B, C] makes B pending and calls setWaiting(false) on C.
     */
    private class RecoverTask implements IAction<Downloader> {
        private boolean started;
        public Downloader pending;

        public RecoverTask() {
            // Read once at construction, not again for each item.
            this.started = hasActiveDownload();
            this.pending = null;
        }

        @Override
        public Downloader apply(Downloader downloader, Object param) {
            if (downloader.getState() != DownloadState.COMPLETED
                    && downloader.getBean().downloadType.includes(DownloadType.DOWNLOAD)) {
                if (!started) {
                    pending = downloader;
                    started = true;
                } else {
                    // 已有下载在进行，其余的任务置为等待
                    downloader.setWaiting(false);
                }
            }
            // forEachItem ignores this result.
            return null;
        }
    }

    /**
     * Returns the database directory list unchanged, or, with checkBookInfo, prunes it. Each
     * non-null downloader goes through refreshState and download-type tasks are counted per
     * bookId. Directories with no count are deleted from both the database and the list; the
     * others get dirIndex set to their count. Example: book 7 with two download tasks and one
     * cache-only task gets dirIndex 2. Returns null when the database gives no list.
     */
    private synchronized List<DirBean> getDirs(boolean checkBookInfo) {
        // 获取目录列表
        List<DirBean> dirs = DbManager.getInstance().getDirList();
        if (dirs == null) {
            return null;
        }

        if (!checkBookInfo) {
            return dirs;
        }

        // 统计每本书的下载任务数，没有任务的目录从数据库和列表中删除
        downloaders.size();
        Map<Long, Integer> map = new HashMap<Long, Integer>();
        for (Long rid : downloaders.keySet()) {
            final Downloader downloader = downloaders.get(rid);
            if (downloader == null) {
                continue;
            }
            // Reconciles status with disk during the walk, which may move the downloader between
            // lists and write it to the database.
            refreshState(downloader);
            final DownloadBean bean = downloader.getBean();
            // 下载任务，需要显示
            if (bean.downloadType.includes(DownloadType.DOWNLOAD)) {
                Integer i = map.get(bean.bookId);
                if (i == null) {
                    i = 0;
                }
                map.put(bean.bookId, i + 1);
            }
        }
        Iterator<DirBean> it = dirs.iterator();
        while (it.hasNext()) {
            DirBean dir = it.next();
            Integer i = map.get(dir.mBookId);
            if (i == null || i == 0) {
                DbManager.getInstance().deleteDirByTid(dir.mBookId);
                it.remove();
            } else {
                dir.dirIndex = i;
            }
        }
        return dirs;
    }

    /**
     * Callers pass -1 in place of an id: deleteTask uses tid -1 for unfinished tasks,
     * removeDownload uses rid -1 for a whole book, and deleteAll uses -1 for both.
     */
    private void notifyDeleted(final long tid, final long rid) {
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TS_DOWNLOAD,
                new MessageManager.Caller<IDownloadObserver>() {
                    @Override
                    public void call() {
                        ob.onReport_Delete(tid, rid);
                    }
                });
    }

    /**
     * Runs when a task completes, fails or is paused. It drops the rid from activeIds and, if
     * nothing else is active, starts the first waiting download-type task of the same book,
     * falling back to startNext across directories. Example: pausing chapter 3 of book 7 while
     * chapter 4 of book 7 is WAITING starts chapter 4 before any other book.
     */
    private synchronized void onDownloadStopped(DownloadBean bean) {
        // 将当前downloader移出activeIds列表，先在同一本书中找waiting的task，若无，则检查其它任务

        // 如果是Cache转下载的任务，那么需要改回来。
        if (bean.downloadType.includes(DownloadType.CACHE)) {
            // A task that also carries the cache type is given the combined CAndD type.
            bean.downloadType = DLoadType.CAndD;
        }
        activeIds.remove(bean.rid);
        if (hasActiveDownload()) {
            return;
        }
        Downloader first = findWaitingDownloader(bean.bookId);
        if (first != null) {
            this.startDownloader(first);
        } else {
            startNext();
        }
    }

    /**
     * arg1 is a DownloadState ordinal, and an out-of-range value throws at the lookup. COMPLETED
     * first moves the downloader to the finished list and then shares the stop handling of FAILED
     * and PAUSE. Every state, including those with no list change, is then reported to observers.
     */
    private synchronized void onStateChanged(final DownloadBean bean, int arg1) {
        if (bean == null) {
            return;
        }
        final DownloadState state = DownloadState.values()[arg1];
        switch (state) {
            case COMPLETED:
                // 将当前downloader移入finished队列
                addFinishDownloader(downloaders.get(bean.rid));
                // 通知一下，最近下载列表有变化
                notifyDataChanged(bean.bookId);
                // no break, because the behavior of COMPLETED is
                // the same as FAILED/PAUSE
            case FAILED:
            case PAUSE:
                onDownloadStopped(bean);
                break;
            default:
                break;
        }
        // notify
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TS_DOWNLOAD,
                new MessageManager.Caller<IDownloadObserver>() {
                    @Override
                    public void call() {
                        if (bean != null && ob != null) {
                            ob.onReport_State(bean, state);
                        }
                    }
                });
    }

    /**
     * Paths are copied into finals before the pool task, so the background deletion uses the
     * values at call time. The book directory, resolved through getOrCreateCacheDir, is removed
     * only when empty, so sibling chapters keep it.
     */
    private void deleteLocalFiles(Downloader downloader) {
        DownloadBean bean = downloader.getBean();
        if (bean == null) {
            return;
        }
        final String cacheFile = bean.cachePath;
        final String downloadFile = bean.downloadPath;
        final String dir = bean.directory;
        ThreadUtil.getPool().execute(new Runnable() {
            @Override
            public void run() {
                KwFileUtils.deleteRecursively(cacheFile);
                KwFileUtils.deleteRecursively(downloadFile);
                // 如果目录已空，删除之
                KwFileUtils.deleteIfEmpty(KwFileUtils.getOrCreateCacheDir(dir));
            }
        });
    }

    /**
     * Removes one downloader from its book's finished or waiting list and does nothing when the
     * book has no list. An emptied list drops the book entry, and an emptied finished list is
     * reported to playlist observers.
     */
    private synchronized void removeFromList(Downloader downloader, long bookId,
                                             boolean finished) {
        Map<Long, List<Downloader>> fromMap = finished ? finishedLists : waitingLists;
        List<Downloader> list = fromMap.get(bookId);
        if (list == null || list.size() == 0) {
            return;
        }
        // list.remove relies on the downloader's equals, while removeDownloader matches by rid.
        list.remove(downloader);
        if (list.size() == 0) {
            fromMap.remove(bookId);
            if (finished) {
                notifyPlaylistChanged();
            }
        }
    }

    // 新建下载任务，若已存在同一章节的任务，则尝试把缓存任务转为下载
    private void addDownload(BookBean book, ChapterBean chapter) {
        // Queues one chapter. A new rid gets a Download-type WAITING bean, which is inserted into
        // the database and placed in the waiting list. An existing rid is only converted from
        // cache to download and persisted when that conversion succeeds. startNext runs in both
        // cases.
        DownloadBean bean = new DownloadBean(book, chapter);
        Downloader downloader = downloaders.get(bean.rid);
        if (downloader == null) {
            bean.downloadType = DLoadType.Download;
            bean.status = DownloadState.WAITING;
            bean.downloadPath = KwFileUtils.getDownloadPath(bean);
            DbManager.getInstance().insertDownloadIfAbsent(bean);
            downloader = new Downloader(bean, handler);
            // A rid of 0 is not registered in downloaders, though the downloader still joins the
            // waiting list.
            if (bean.rid != 0l) {
                downloaders.put(bean.rid, downloader);
            }
            addWaitingDownloader(downloader);
        } else {
            Downloader temp = downloader;
            DownloadBean tempBean = temp.getBean();
            bean.downloadPath = KwFileUtils.getDownloadPath(bean);
            if (convertCacheToDownload(downloader)) {
                DbManager.getInstance().updateDownload(tempBean);
            }
        }
        startNext();
    }

    /**
     * Applies action to each item, front to back or back to front. A null or empty list or a null
     * action does nothing. apply always receives a null param, and its result is unused.
     */
    public static <T> void forEachItem(List<T> list, IAction<T> action,
                                       boolean forward) {
        if (list == null || list.size() == 0 || action == null) {
            return;
        }
        if (forward) {
            for (T item : list) {
                action.apply(item, null);
            }
        } else { // 后向遍历
            for (int i = list.size() - 1; i >= 0; --i) {
                action.apply(list.get(i), null);
            }
        }
    }

    /**
     * Removes each entry whose bean rid equals the downloader's, so another Downloader object with
     * the same rid is removed too, and writes each removed bean to the database. An emptied list
     * drops its book entry.
     */
    private synchronized void removeDownloader(Map<Long, List<Downloader>> lists, Downloader downloader) {
        if (downloader == null) {
            return;
        }

        long bookId = downloader.getBookId();
        List<Downloader> list = lists.get(bookId);
        if (list != null) {
            Iterator<Downloader> iterator = list.iterator();
            while (iterator.hasNext()) {
                Downloader downloaderTemp = iterator.next();
                if (downloader.getBean().rid == downloaderTemp.getBean().rid){
                    iterator.remove();
                    DbManager.getInstance().updateDownload(downloaderTemp.getBean());
                }
            }

            if (list.size() == 0) {
                lists.remove(bookId);
            }
        }
    }

    // 将downloader按index顺序加入列表，并从另一个列表中移除
    private synchronized void addToList(boolean finished, Downloader downloader) {
        // 1)列表中没有downloader，新建列表
        // 2)index大于末尾的，直接添加到末尾
        // 3)否则插入到第一个index比它大的位置之前；已存在相同rid的则不再添加
        Map<Long, List<Downloader>> map = finished ? finishedLists
                : waitingLists;
        // Removing from the opposite map first means a downloader moved through here leaves the
        // other map. Insertion keeps bean.index order: append if the index is larger than the last
        // one, else insert before the first larger index, else append. A same-rid entry met before
        // the insertion point prevents adding. Example: indexes [1, 3, 5] with new index 4; 4 is
        // not above 5, so the scan passes 1 and 3 and inserts before 5, giving [1, 3, 4, 5].
        if (finished) {
            removeDownloader(waitingLists, downloader);
        } else {
            removeDownloader(finishedLists, downloader);
        }
        long bookId = downloader.getBookId();
        List<Downloader> list = map.get(bookId);
        if (list != null) {
            int stateIndex = downloader.getBean().index;
            boolean added = false;
            int size = list.size();
            // On this fast path a larger index appends without the duplicate scan.
            if (size - 1 >= 0 && stateIndex > list.get(size - 1).getBean().index) {
                added = true;
                list.add(downloader);
            }
            if (!added) {
                for (int i = 0; i < size; ++i) {
                    Downloader tempDownloader = list.get(i);
                    if (tempDownloader != null){
                        DownloadBean bean2 = tempDownloader.getBean();
                        if (downloader.getBean().rid == bean2.rid) {
                            added = true;
                            break;
                        }
                        if (stateIndex < bean2.index) {
                            added = true;
                            list.add(i, downloader);
                            break;
                        }
                    }
                }
            }
            // Reached when no entry has a larger index, for example when the index equals the last
            // one.
            if (!added) {
                list.add(downloader);
            }
        } else {
            list = new ArrayList<Downloader>();
            list.add(downloader);
            map.put(bookId, list);
            // new category into finishedLists
            if (finished) {
                notifyPlaylistChanged();
            }
        }
    }

    /**
     * 将downloader移入finished队列
     */
    private synchronized void addFinishDownloader(Downloader downloader) {
        if (downloader == null) {
            return;
        }
        // A finished task's file is its downloadPath; filePath is what offline play reads.
        downloader.getBean().filePath = downloader.getBean().downloadPath;
        LogMgr.d("下载", "addFinishDownloader: " + downloader.getBean().getChapter().mName);
        addToList(true, downloader);
    }

    /**
     * Adds the download and calls callBack.succeed only once DirUtils reports the sd card
     * available; when it is unavailable, the tip is ignored and callBack is not called.
     */
    private void downloadAfterSdcardCheck(final BookBean book,
                                          final ChapterBean chapter, final IDownCallBack callBack) {
        //检查sd卡情况
        DirUtils.checkSdcard(new DirUtils.OnTsSdcardCheckListener() {
            @Override
            public void onSdcardAvailable() {
                addDownload(book, chapter);
                if (callBack != null) {
                    callBack.succeed();
                }
            }

            @Override
            public void onSdcardUnavailable(String tip) {
            }
        });
    }

    // 将downloader移入waiting队列
    private synchronized void addWaitingDownloader(Downloader downloader) {
        if (downloader == null) {
            return;
        }
        addToList(false, downloader);
    }

    // 初始化时从数据库恢复当前下载列表
    private void restoreDownloads(List<DownloadBean> beans) {
        // Rebuilds downloaders and both lists from database beans. An unfinished download-type
        // bean becomes PAUSE, or COMPLETED (and is persisted) when downloadLen equals a nonzero
        // totalLen or the download file exists. Progress is recomputed as a percentage capped at
        // 100: a downloadLen of 3000 out of a totalLen of 12000 gives 25. Each bean gets a new
        // Downloader, passes through refreshState and is placed according to its final status.
        if (beans == null) {
            return;
        }
        for (DownloadBean bean : beans) {
            if (bean == null) {
                continue;
            }
            // 未完成的下载任务恢复为暂停；若文件已下完，则标记为完成
            if (bean.downloadType.includes(DownloadType.DOWNLOAD)
                    && bean.status != DownloadState.COMPLETED) {
                bean.status = DownloadState.PAUSE;
                boolean downloadCompeleted = bean.downloadLen != 0
                        && bean.totalLen != 0
                        && bean.downloadLen == bean.totalLen;
                downloadCompeleted = downloadCompeleted
                        || KwFileUtils.existsSafely(bean.downloadPath);
                if (downloadCompeleted) {
                    bean.status = DownloadState.COMPLETED;
                    DbManager.getInstance().updateDownload(bean);
                }
            }
            // Guards the division; with a totalLen of 0 the stored progress is kept.
            if (bean.totalLen != 0) {
                int p = (int) (bean.downloadLen * 100.0 / bean.totalLen);
                if (p > 100) {
                    p = 100;
                }
                bean.progress = p;
            }
            Downloader downloader = new Downloader(bean, handler);
            if (bean.rid != 0) {
                downloaders.put(bean.rid, downloader);
            }
            // refreshState may already have placed the downloader in a list; the placement below
            // goes through addToList again, which matches by rid.
            refreshState(downloader);
            if (bean.status == DownloadState.COMPLETED) {
                addFinishDownloader(downloader);
            } else {
                addWaitingDownloader(downloader);
            }
        }
    }

    /**
     * Turns a pure Cache task into CAndD with a fresh downloadPath. A completed task has its cache
     * file moved to the download path, and the method returns false if the move fails, with type
     * and path already changed in memory. An unfinished task becomes WAITING unless it is
     * DOWNLODING. Returns true when the caller should persist the bean, and false for null or any
     * type other than Cache.
     */
    private boolean convertCacheToDownload(Downloader downloader) {
        // 缓存任务转为下载任务；已完成的，把cache的文件移到download目录
        if (downloader == null) {
            return false;
        }
        DownloadBean bean = downloader.getBean();
        if (bean.downloadType != DLoadType.Cache) {
            return false;
        }
        bean.downloadType = DLoadType.CAndD;
        bean.downloadPath = KwFileUtils.getDownloadPath(bean);
        if (bean.status == DownloadState.COMPLETED) {
            if (!KwFileUtils.moveFileCreatingDirs(bean.cachePath,
                    bean.downloadPath)) {
                return false;
            }
            notifyDataChanged(bean.bookId);
        } else if (bean.status != DownloadState.DOWNLODING) {
            // 正在下载的任务保持原状态
            bean.status = DownloadState.WAITING;
        }
        return true;
    }

    /**
     * Reconciles status with the files on disk and returns the same bean. Three consistent cases
     * return it untouched: COMPLETED with a download file, unfinished with nothing downloaded, and
     * unfinished with a cache file but no download file. Otherwise the bean is corrected,
     * persisted and moved between lists, and a data change is reported.
     */
    private DownloadBean refreshState(Downloader downloader) {
        final DownloadBean bean = downloader.getBean();
        final boolean cacheExists = KwFileUtils.existsSafely(bean.cachePath);
        final boolean downloadExists = KwFileUtils.existsSafely(bean.downloadPath);
        if (bean.status == DownloadState.COMPLETED && downloadExists) {
            return bean;
        }
        if (bean.status != DownloadState.COMPLETED && bean.downloadLen == 0) {
            return bean;
        }
        if (bean.status != DownloadState.COMPLETED && cacheExists
                && !downloadExists) {
            return bean;
        }
        // OK, bean's state is illegal
        if (bean.status == DownloadState.COMPLETED) {
            if (!cacheExists) {
                bean.status = DownloadState.PAUSE;
                bean.downloadLen = 0;
                bean.progress = 0;
            } else {
                bean.status = DownloadState.PAUSE;
            }
            DbManager.getInstance().updateDownload(bean);
            addWaitingDownloader(downloader);
            notifyDataChanged(downloader.getBookId());
        } else {
            if (cacheExists || downloadExists) {
                bean.status = DownloadState.COMPLETED;
                addFinishDownloader(downloader);
            } else {
                bean.status = DownloadState.PAUSE;
                bean.downloadLen = 0;
                bean.progress = 0;
            }
            notifyDataChanged(downloader.getBookId());
            DbManager.getInstance().updateDownload(bean);
        }
        return bean;
    }

    private void startDownloader(Downloader downloader) {
        paused = false;
        if (downloader != null && activeIds != null) {
            // The rid enters activeIds before start so hasActiveDownload can see it.
            activeIds.add(downloader.getBeanId());
            downloader.start();
        }
    }

    /**
     * Stops everything after a fatal error. Tasks that are WAITING, PREPARING or DOWNLODING get
     * markFailed, activeIds is emptied, and observers get a data change for tid -1. bid is kept
     * for retryFailed.
     */
    private void pauseOnError(long bid) {
        this.lastErrorId = bid;
        // 将等待、准备和正在下载的任务标记为FAILED，并停止所有下载
        downloaders.size();
        for (Long rid : downloaders.keySet()) {
            final Downloader downloader = downloaders.get(rid);
            if (downloader == null) {
                continue;
            }
            final DownloadState state = downloader.getState();
            if (state == DownloadState.WAITING
                    || state == DownloadState.PREPARING
                    || state == DownloadState.DOWNLODING) {
                downloader.markFailed();
            }
        }
        activeIds.clear();
        notifyDataChanged(-1);
    }

    /**
     * Calls setWaiting(false) on each FAILED task. If there was at least one, only the waiting
     * list of bid is restarted through recoverBook, so failed tasks of other books are not started
     * here.
     */
    private void retryFailed(long bid) {
        List<DownloadBean> beans = new ArrayList<DownloadBean>();
        downloaders.size();
        for (Long rid : downloaders.keySet()) {
            final Downloader downloader = downloaders.get(rid);
            if (downloader != null
                    && downloader.getState() == DownloadState.FAILED) {
                downloader.setWaiting(false);
                beans.add(downloader.getBean());
            }
        }
        if (beans.size() == 0) {
            return;
        }
        recoverBook(bid);
        notifyDataChanged(-1);
    }

    /**
     * 没有正在进行的下载时，按目录顺序寻找下一个等待中的任务执行
     */
    private void startNext() {
        // Starts at most one task per call: directories are taken in database order, and the first
        // book with a WAITING download-type task has that task started.
        if (hasActiveDownload()) {
            return;
        }
        List<DirBean> dirs = getDirs(false);
        if (dirs == null || dirs.size() == 0) {
            return;
        }
        for (DirBean dir : dirs) {
            if (dir == null) {
                continue;
            }
            Downloader downloader = findWaitingDownloader(dir.mBookId);
            if (downloader != null) {
                startDownloader(downloader);
                return;
            }
        }
    }

    /**
     * Through RecoverTask, starts the first unfinished download-type task of the book when nothing
     * is active and calls setWaiting(false) on the rest.
     */
    private void recoverBook(long bid) {
        final List<Downloader> list = waitingLists.get(bid);
        if (list == null || list.size() == 0) {
            return;
        }
        final RecoverTask task = new RecoverTask();
        forEachItem(list, task, true);
        if (task.pending != null) {
            startDownloader(task.pending);
        }
    }

    private void notifyPlaylistChanged() {
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_PLAYLIST,
                new MessageManager.Caller<IPlaylistObserver>() {
                    @Override
                    public void call() {
                        ob.onListChanged(2);
                    }
                });
    }

    /**
     * Callers pass tid -1 for changes not limited to one book.
     */
    private void notifyDataChanged(final long tid) {
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TS_DOWNLOAD,
                new MessageManager.Caller<IDownloadObserver>() {
                    @Override
                    public void call() {
                        ob.onReport_DataChanged(tid);
                    }
                });
    }

    /**
     * Returns the first entry, in index order, that is WAITING and of download type, or null;
     * PAUSE and FAILED tasks are skipped.
     */
    private synchronized Downloader findWaitingDownloader(long bookId) {
        // 在同一bookId中找一个可以进行下载的任务
        List<Downloader> list = waitingLists.get(bookId);
        if (list == null || list.size() == 0) {
            return null;
        }
        for (Downloader downloader : list) {
            if (downloader == null) {
                continue;
            }
            DownloadBean bean = downloader.getBean();
            if (bean != null
                    && downloader.getState() == DownloadState.WAITING
                    && bean.downloadType.includes(DownloadType.DOWNLOAD)) {
                return downloader;
            }
        }
        return null;
    }

    /**
     * Reads the download list from the db again into the shared maps.
     */
    @Override
    public void reload() {
        // Beans already known keep their rid keys, so their Downloader objects are replaced in
        // downloaders, and addToList matches list entries by rid.
        restoreDownloads(DbManager.getInstance().getDownloadList());
    }

    public void init() {
        restoreDownloads(DbManager.getInstance().getDownloadList());
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_APP,
                appObserver = new AppObserver() {
                    @Override
                    public void onAppStateChanged(boolean connected, boolean wifiConnected) {
                        // Only wifiConnected triggers a retry; a connection without wifi does
                        // nothing here.
                        if (wifiConnected) {
                            retryFailed(lastErrorId);
                        }
                    }
                });
    }

    @Override
    public synchronized void startTask(long rid) {
        // Starts the task at once when nothing is active, otherwise calls setWaiting(true);
        // DOWNLODING, COMPLETED and unknown rids are ignored.
        Downloader downloader = downloaders.get(rid);
        if (downloader == null) {
            return;
        }
        if (downloader.getState() != DownloadState.DOWNLODING
                && downloader.getState() != DownloadState.COMPLETED) {
            if (hasActiveDownload()) {
                downloader.setWaiting(true);
            } else {
                startDownloader(downloader);
            }
        }
    }

    @Override
    public void download(final BookBean book, final ChapterBean chapter,
                                final ITSDownloadMgr.IDownCallBack callBack) {
        // The charge check decides the path. If chargeForDownload returns true, the download
        // proceeds at once; otherwise it proceeds only if the charge bean later gets
        // onChaptersLoaded. execute shows a toast asking for a network connection, and onError
        // forwards the code with book and chapter ids to play-control observers.
        if (book == null || chapter == null) {
            return;
        }
        AbstractChargeBean chargeBean = new AbstractChargeBean(book, chapter) {

            @Override
            public void execute() {
                KwToast.show("下载该节目需要联网验证用户信息，请联网后重试");
            }

            @Override
            public void onChaptersLoaded(List<ChapterBean> beans) {
                downloadAfterSdcardCheck(book, chapter, callBack);
            }

            @Override
            public void onChaptersUpdated(List<ChapterBean> beans) {
            }

            @Override
            public void onError(PlayDelegate.ErrorCode errorCode) {
                // 出错处理，用于处理统一的错误码
                MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                        new MessageManager.Caller<IPlayControlObserver>() {
                            @Override
                            public void call() {
                                ob.onPlayError(errorCode, book.mBookId, chapter.mRid);
                            }
                        });
            }
        };
        boolean canDownload = ChargeUtil.chargeForDownload(chargeBean);
        if (canDownload) {
            downloadAfterSdcardCheck(book, chapter, callBack);
        }

    }

    @Override
    public void checkDownloadPay(BookBean book, ChapterBean chapter, final IsCanDownloadCallBack isCanDownloadCallBack) {
        // Reports true through isCanDownload when chargeForDownload returns true, or when the
        // charge bean gets chapters loaded, chapters updated or an error; execute only shows the
        // toast. Nothing is reported for a null book or chapter.
        if (book == null || chapter == null) {
            return;
        }
        AbstractChargeBean chargeBean = new AbstractChargeBean(book, chapter) {
            @Override
            public void execute() {
                KwToast.show("下载该节目需要联网验证用户信息，请联网后重试");
            }

            @Override
            public void onChaptersLoaded(List<ChapterBean> beans) {
                if (isCanDownloadCallBack != null) {
                    isCanDownloadCallBack.isCanDownload(true);
                }
            }

            @Override
            public void onChaptersUpdated(List<ChapterBean> beans) {
                if (isCanDownloadCallBack != null) {
                    isCanDownloadCallBack.isCanDownload(true);
                }
            }

            @Override
            public void onError(PlayDelegate.ErrorCode errorCode) {
                if (isCanDownloadCallBack != null) {
                    isCanDownloadCallBack.isCanDownload(true);
                }
            }
        };
        boolean canDownload = ChargeUtil.chargeForDownload(chargeBean);
        if (canDownload && isCanDownloadCallBack != null) {
            isCanDownloadCallBack.isCanDownload(true);
        }
    }

    @Override
    public synchronized void downloadChapters(BookBean book, List<ChapterBean> chapters) {
        // Queues many chapters in one pass and writes the database in two batches after the loop:
        // new beans are inserted, and existing ones converted from cache are updated. Each
        // existing chapter task that is not COMPLETED is forced to WAITING and placed again, and
        // startNext runs once at the end.
        if (book == null || chapters == null || chapters.size() == 0) {
            return;
        }
        // 显示下载底部添加提示
        ConfMgr.putBoolean("tingshu_setting",
                "mine_ts_download_tip_show", true, true);

        List<DownloadBean> beans = new ArrayList<DownloadBean>();
        List<DownloadBean> updateBeans = new ArrayList<DownloadBean>();// 转换成下载的
        for (ChapterBean chapter : chapters) {
            if (chapter == null) {
                continue;
            }
            DownloadBean bean = new DownloadBean(book, chapter);
            Downloader downloader = downloaders.get(bean.rid);
            if (downloader == null) {
                bean.downloadType = DLoadType.Download;
                bean.status = DownloadState.WAITING;
                bean.downloadPath = KwFileUtils.getDownloadPath(bean);
                beans.add(bean);

                downloader = new Downloader(bean, handler);
            } else {
                DownloadBean tempBean = downloader.getBean();
                if (convertCacheToDownload(downloader)) {
                    updateBeans.add(tempBean);
                }
            }

            // Existing downloaders are put back under the same rid, and a rid of 0 is not
            // registered.
            if (bean.rid != 0) {
                downloaders.put(bean.rid, downloader);
            }

            if (downloader.getBean().status == DownloadState.COMPLETED) {
                addFinishDownloader(downloader);
            } else {
                // This also resets PAUSE and FAILED tasks of these chapters to WAITING so
                // startNext can pick them.
                downloader.getBean().status = DownloadState.WAITING;
                addWaitingDownloader(downloader);
            }
        }

        DbManager.getInstance().insertDownloadList(beans);
        DbManager.getInstance().updateDownloadList(updateBeans);
        startNext();
    }

    // 在下载列表中选择多条item，一起下载
    @Override
    public synchronized void startTasks(List<Long> rids) {
        // rids must not be null. Each known task that is neither DOWNLODING nor COMPLETED is
        // started or set waiting according to hasActiveDownload, which is checked again for each
        // rid.
        for (int i = 0; i < rids.size(); i++) {
            final Downloader downloader = downloaders.get(rids.get(i));
            if (downloader == null
                    || downloader.getState() == DownloadState.DOWNLODING
                    || downloader.getState() == DownloadState.COMPLETED) {
                continue;
            }
            if (hasActiveDownload()) {
                downloader.setWaiting(true);
            } else {
                startDownloader(downloader);
            }
        }
    }

    @Override
    public synchronized void startAllTasks() {
        // getDirsWithDownloads refreshes each task and prunes directories without download tasks;
        // books are then recovered in database order, each book's RecoverTask reading
        // hasActiveDownload when it is created.
        List<DirBean> dirs = getDirsWithDownloads();
        if (dirs == null || dirs.size() == 0) {
            return;
        }
        for (DirBean dir : dirs) {
            if (dir == null) {
                continue;
            }
            recoverBook(dir.mBookId);
        }
        notifyDataChanged(-1);
    }

    @Override
    public synchronized void pauseTask(long rid) {
        final Downloader downloader = downloaders.get(rid);
        if (downloader == null) {
            return;
        }
        // COMPLETED and PAUSE tasks are left alone; otherwise setPaused(true) is applied, and
        // onDownloadStopped frees the slot and starts the next waiting task.
        if (downloader.getState() != DownloadState.COMPLETED
                && downloader.getState() != DownloadState.PAUSE) {
            downloader.setPaused(true);
            onDownloadStopped(downloader.getBean());
        }
    }

    // 在下载列表中选择多条item，一起标记为需要会员
    @Override
    public synchronized void markTasksNeedVip(List<Long> rids) {
        // rids must not be null; unknown rids are skipped.
        for (int i = 0; i < rids.size(); i++) {
            final Downloader downloader = downloaders.get(rids.get(i));
            if (downloader != null) {
                downloader.markNeedVip();
            }
        }
    }

    @Override
    public synchronized void pauseAllTasks() {
        // Unlike pauseTask, this never calls onDownloadStopped, so no next task is started;
        // activeIds is cleared directly.
        paused = true;
        downloaders.size();
        for (Long rid : downloaders.keySet()) {
            Downloader downloader = downloaders.get(rid);
            if (downloader == null) {
                continue;
            }
            DownloadState state = downloader.getState();
            if (state == DownloadState.WAITING
                    || state == DownloadState.PREPARING
                    || state == DownloadState.DOWNLODING) {
                downloader.setPaused(false);
            }
        }
        activeIds.clear();
        notifyDataChanged(-1);
    }

    @Override
    public synchronized void deleteTask(long rid) {
        if (downloaders == null) {
            return;
        }
        Downloader downloader = downloaders.get(rid);
        if (downloader == null) {
            return;
        }
        // The state is read before markDeleted so the report below still knows whether the task
        // was completed.
        DownloadState state = downloader.getState();
        // 删除该任务的各种状态绑定和本地磁盘文件
        downloader.markDeleted();
        downloaders.remove(downloader.getBeanId());
        long bookId = downloader.getBookId();
        // Removed from both maps, since the task may sit in either.
        removeFromList(downloader, bookId, false);
        removeFromList(downloader, bookId, true);
        activeIds.remove(rid);

        deleteLocalFiles(downloader);

        DbManager.getInstance().deleteDownloadByRid(rid);

        // Completed tasks report their bookId; others report tid -1.
        if (state == DownloadState.COMPLETED) {
            notifyDeleted(downloader.getBookId(), rid);
        } else {
            notifyDeleted(-1, rid);
        }
    }

    @Override
    public synchronized void deleteAll() {

        // Deletes each unfinished task. It collects all waiting lists and each book's directory,
        // taken from the first bean, then clears waitingLists and activeIds, unregisters each
        // task, deletes its files and removes unfinished rows from the database. Completed tasks
        // stay, and a book directory is deleted only when the book has no finished list.
        Map<Long, String> deleteDirs = new HashMap<Long, String>();
        ArrayList<Downloader> deleteQueue = new ArrayList<Downloader>();
        for (Long tid : waitingLists.keySet()) {
            List<Downloader> list = waitingLists.get(tid);
            if (list == null) {
                continue;
            }
            deleteQueue.addAll(list);
            // 记录tid -> dirname
            if (list.size() > 0) {
                DownloadBean bean = list.get(0).getBean();
                if (!StringUtil.isEmpty(bean.directory)) {
                    deleteDirs.put(tid,
                            KwFileUtils.getOrCreateCacheDir(bean.directory));
                }
            }
        }
        waitingLists.clear();
        DownAgentImpl.activeIds.clear();
        for (Downloader downloader : deleteQueue) {
            if (downloader == null) {
                continue;
            }
            downloaders.remove(downloader.getBeanId());
            deleteLocalFiles(downloader);
        }
        DbManager.getInstance().deleteUnfinishedDownloads();
        notifyDeleted(-1, -1);
        // 没有已完成任务的目录一并删除
        deleteDirs.size();
        for (Long tid : deleteDirs.keySet()) {
            String dirName = deleteDirs.get(tid);
            List<Downloader> list = finishedLists.get(tid);
            if (list == null || list.size() <= 0) {
                DbManager.getInstance().deleteDirByTid(tid);
                KwFileUtils.deleteRecursively(dirName);
                finishedLists.remove(tid);
                notifyPlaylistChanged();
            }
        }
    }

    @Override
    public synchronized void removeDownload(long bookId) {
        // Deletes a book's completed tasks with their files and database rows; with none, only the
        // deletion is reported. The book directory, taken from the first bean, is kept while the
        // book still has a waiting list; otherwise the directory row and files are deleted and
        // playlist observers are notified.
        List<Downloader> deleteQueue = finishedLists.get(bookId);
        if (deleteQueue == null || deleteQueue.size() == 0) {
            notifyDeleted(bookId, -1);
            return;
        }
        String dirname = null;
        DownloadBean temp = deleteQueue.get(0).getBean();
        if (!StringUtil.isEmpty(temp.directory)) {
            dirname = KwFileUtils.getOrCreateCacheDir(temp.directory);
        }

        finishedLists.remove(bookId);
        for (Downloader downloader : deleteQueue) {
            if (downloader == null) {
                continue;
            }
            downloaders.remove(downloader.getBeanId());
            deleteLocalFiles(downloader);
        }

        // 从数据库删除该书已完成的下载
        DbManager.getInstance().deleteCompletedByTid(bookId);

        notifyDeleted(bookId, -1);
        // 等待列表中还有该书的任务时，保留目录
        if (waitingLists.get(bookId) != null && deleteQueue.size() > 0) {
            return;
        }
        DbManager.getInstance().deleteDirByTid(bookId);
        KwFileUtils.deleteRecursively(dirname);
        waitingLists.remove(bookId);
        notifyPlaylistChanged();
    }

    @Override
    public synchronized DownloadBean getDownloadBean(long rid) {
        // refreshState may correct the status first; cache-only tasks return null, the same as an
        // unknown rid.
        final Downloader downloader = downloaders.get(rid);
        if (downloader == null) {
            return null;
        }
        DownloadBean bean = refreshState(downloader);
        if (!bean.downloadType.includes(DownloadType.DOWNLOAD)) {
            return null;
        }
        return bean;
    }

    @Override
    public synchronized List<DownloadBean> getDownloadingTasks() {
        // Collects unfinished download-type tasks book by book in database directory order, each
        // book's tasks in index order. bookName and imgUrl from the directory are written into the
        // shared beans.
        List<DownloadBean> allList = new ArrayList<DownloadBean>();
        List<DirBean> dirs = getDirs(false);
        if (dirs == null || dirs.size() == 0) {
            return allList;
        }
        for (DirBean dir : dirs) {
            if (dir == null) {
                continue;
            }
            String dirName = dir.mName;
            String imgUrl = dir.mImgUrl;
            List<Downloader> list = waitingLists.get(dir.mBookId);
            if (list == null || list.size() == 0) {
                continue;
            }
            for (Downloader downloader : list) {
                if (downloader == null) {
                    continue;
                }
                if (downloader.getState() == DownloadState.COMPLETED) {
                    continue;
                }
                DownloadBean bean = downloader.getBean();
                if (bean.downloadType.includes(DownloadType.DOWNLOAD)) {
                    bean.bookName = dirName;
                    bean.imgUrl = imgUrl;
                    allList.add(bean);
                }
            }
        }
        return allList;
    }

    /**
     * 含下载任务的目录列表
     */
    public synchronized List<DirBean> getDirsWithDownloads() {
        // Carries the side effects of getDirs(true): directories without download tasks are also
        // deleted from the database.
        return getDirs(true);
    }

    @Override
    public synchronized List<DownloadBean> getDownloadsByBook(long bookId) {
        // Returns only the COMPLETED download-type entries of the book's finished list, or an
        // empty list when the book has none.
        List<DownloadBean> allList = new ArrayList<DownloadBean>();
        List<Downloader> list = finishedLists.get(bookId);
        if (list == null || list.size() == 0) {
            return allList;
        }
        for (Downloader downloader : list) {
            if (downloader == null) {
                continue;
            }
            if (downloader.getState() != DownloadState.COMPLETED) {
                continue;
            }
            DownloadBean bean = downloader.getBean();
            if (bean.downloadType.includes(DownloadType.DOWNLOAD)) {
                allList.add(bean);
            }
        }
        return allList;
    }

    @Override
    public synchronized List<DirBean> getDirs() {
        // Keeps only directories whose book has finished tasks and sets dirIndex to that count;
        // unlike getDirs(true), nothing is deleted from the database. Example: finishedLists
        // holding 3 tasks for book 7 gives its directory dirIndex 3, and a book with none is
        // dropped from the returned list.
        List<DirBean> dirs = getDirs(false);
        if (dirs == null) {
            return null;
        }
        finishedLists.size();
        Map<Long, Integer> map = new HashMap<Long, Integer>();
        for (Long bookId : finishedLists.keySet()) {
            int count = finishedLists.get(bookId).size();
            map.put(bookId, count);
        }


        Iterator<DirBean> it = dirs.iterator();
        while (it.hasNext()) {
            DirBean dir = it.next();

            Integer i = map.get(dir.mBookId);

            if (i == null || i == 0) {

                it.remove();
            } else {
                dir.dirIndex = i;
            }
        }
        return dirs;
    }

    /**
     * Not synchronized. Returns true when some rid in activeIds maps to a downloader whose bean is
     * of download type and whose isStopped() returns true; rids no longer registered are ignored.
     */
    public boolean hasActiveDownload() {
        for (Long rid : DownAgentImpl.activeIds) {
            Downloader d = downloaders.get(rid);
            if (d != null) {
                DownloadBean bean = d.getBean();
                if (bean != null
                        && bean.downloadType.includes(DownloadType.DOWNLOAD)
                        && d.isStopped()) {
                    return true;
                }
            }
        }
        return false;
    }
}
