/*
 * Lists downloads in progress and drives pausing, resuming and deleting them. onViewCreated builds
 * the list, attaches the download observer and loads the downloading tasks. The observer then
 * updates rows in place for progress and state reports, removes rows on completion or delete, and
 * reloads on a global data change. Row clicks arrive in onClick: action 0 asks to delete a task,
 * and any other action pauses a running task or verifies and restarts a paused or VIP-blocked one.
 * Restarting goes through ChargeUtil callbacks that start tasks, mark chapters as needing VIP or
 * report errors, and onBatchAction does the same for all tasks at once.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import cn.zenrevik.base.view.CommonScrollBar;
import cn.zenrevik.base.view.RecyclerViewWrapper;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.StateUtils;
import cn.zenrevik.tingshucar.ui.adapter.DownloadingAdapter;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IDownloadObserver;
import com.zenrevik.tskit.core.observers.IPlayControlObserver;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.service.PlayDelegate;
import com.zenrevik.tskit.utils.ChargeUtil;
import com.zenrevik.tskit.utils.toast.KwToast;
import com.zenrevik.tskit.verify.AbstractChargeBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownLoadingFragment extends BaseKuwoFragment implements StateUtils.OnScreenClickListener, DownloadingAdapter.ClickListener {

    /**
     * Action value for onBatchAction that pauses every task.
     */
    public static int ACTION_PAUSE_ALL = 0;

    /**
     * Action value for onBatchAction that verifies and restarts every downloading task.
     */
    public static int ACTION_DOWNLOAD = 1;
    private RecyclerViewWrapper recyclerView;
    private DownloadingAdapter adapter;
    private StateUtils stateUtils;

    /**
     * The list from the last loadDownloading call; the progress handler only checks whether it is
     * empty.
     */
    private List<DownloadBean> downloadingBeans;

    /**
     * Percent at the last redrawn progress update. It is shared by all tasks and reset to 0 by
     * every state report.
     */
    private int lastProgress = 0;

    public DownLoadingFragment() {
        setContentLayoutRes(R.layout.fragment_rankpay);
    }

    IDownloadObserver downloadObserver = new IDownloadObserver() {
        @Override
        public void onReport_Progress(DownloadBean task, int percent) {
            // Redraws only when progress has moved 5 or more points since the last redraw.
            // Starting from 0, reports of 3 and 4 are dropped, while 5 is drawn and becomes the
            // new base.
            if((percent - lastProgress) >= 5) {
                lastProgress = percent;
                task.progress = percent;
                adapter.updateItem(task);
            }
            // A progress report while the loaded list is empty reloads the list, so a task that
            // starts while the page is empty appears.
            if(downloadingBeans == null || downloadingBeans.size() == 0) {
                loadDownloading();
            }
        }

        @Override
        public void onReport_State(DownloadBean task, DownloadState state) {
            lastProgress = 0;
            // Completed tasks leave this list, and checkEmpty shows the empty state once none
            // remain.
            if(state == DownloadState.COMPLETED) {
                adapter.removeBean(task);
                checkEmpty();
            } else {
                adapter.updateItem(task);
            }
        }

        @Override
        public void onReport_Delete(long taskId, long chapterId) {
            // Passes the chapter id, which removeTask hands to the adapter's removeByRid.
            removeTask(chapterId);
        }

        @Override
        public void onReport_DataChanged(long taskId) {
            // Only an id of -1 triggers a reload; data changes for a single task are ignored here.
            if(taskId == -1) {
                loadDownloading();
            }
        }

        @Override
        public void onReport_FileLength(DownloadBean task, int length) {

        }

    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        stateUtils = new StateUtils(view, this);
        recyclerView = view.findViewById(R.id.recycle_view);
        recyclerView.bindScrollBar((CommonScrollBar)view.findViewById(R.id.scrollvar));
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DownloadingAdapter(getContext(), this::onClick);
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_TS_DOWNLOAD, downloadObserver);

        loadDownloading();

    }

    /**
     * Re-attaches the adapter and replaces its data. An empty result shows the empty state and
     * leaves the adapter's old rows in place.
     */
    private void loadDownloading() {
        downloadingBeans = KwTsApi.getTsDownloader().getDownloadingTasks();
        recyclerView.setAdapter(adapter);
        if(downloadingBeans == null || downloadingBeans.size() == 0) {
            stateUtils.showEmptyState(getResources().getString(R.string.downloading_empty));
        } else {
            adapter.setDownloads(downloadingBeans);
            stateUtils.hideState();
        }
    }

    /**
     * Only shows the empty state; it never hides it and never reloads the list.
     */
    private void checkEmpty() {
        final List<DownloadBean> downloadings = KwTsApi.getTsDownloader().getDownloadingTasks();
        if(downloadings == null || downloadings.size() == 0) {
            stateUtils.showEmptyState(getResources().getString(R.string.downloading_empty));
        }
    }

    @Override
    public void onScreenClick() {

    }

    public void deleteAll() {
        KwTsApi.getTsDownloader().deleteAll();
    }

    /**
     * When the downloader reports no tasks, the adapter is cleared and the empty state shown;
     * removeByRid runs in either case.
     */
    public void removeTask(final long taskId) {
        final List<DownloadBean> downloadings = KwTsApi.getTsDownloader().getDownloadingTasks();
        if(downloadings == null || downloadings.size() == 0) {
            stateUtils.showEmptyState(getResources().getString(R.string.downloading_empty));
            adapter.setDownloads(new ArrayList<DownloadBean>());
        }
        adapter.removeByRid(taskId);
    }

    /**
     * Verifies one chapter through ChargeUtil.chargeForDownload. onChaptersLoaded starts only that
     * chapter's task, by its rid. onError forwards the code, book id and rid to the play-control
     * observers, and execute shows a toast asking the user to go online.
     */
    public void verifyAndDownloadChapter(final BookBean book, final ChapterBean chapter) {
        ChargeUtil.chargeForDownload(new AbstractChargeBean(book, chapter) {
            @Override
            public void execute() {
                KwToast.show("下载该节目需要联网验证用户信息，请联网后重试");
            }

            @Override
            public void onError(final PlayDelegate.ErrorCode code) {
                MessageManager.getInstance().notifyObservers(MessageID.OBSERVER_TINGSHUCONTROL, new MessageManager.Caller<IPlayControlObserver>() {
                    @Override
                    public void call() {
                        ob.onPlayError(code, book.mBookId, chapter.mRid);
                    }
                });
            }

            @Override
            public void onChaptersLoaded( List<ChapterBean> beans) {
                KwTsApi.getTsDownloader().startTask(chapter.mRid);
            }

            @Override
            public void onChaptersUpdated(List<ChapterBean> beans) {
            }
        });
    }

    /**
     * Batch form of verifyAndDownloadChapter. onChaptersLoaded starts all tasks, onChaptersUpdated
     * starts or VIP-marks each chapter by its candownload flag, and errors are ignored.
     */
    public void verifyAndDownloadChapters(final BookBean book, final List<ChapterBean> chapters) {
        ChargeUtil.chargeForBatchDownload(new AbstractChargeBean(book, chapters) {
            @Override
            public void execute() {
                KwToast.show("下载该节目需要联网验证用户信息，请联网后重试");
            }

            @Override
            public void onError(PlayDelegate.ErrorCode code) {
            }

            @Override
            public void onChaptersLoaded(List<ChapterBean> beans) {
                KwTsApi.getTsDownloader().startAllTasks();
            }

            @Override
            public void onChaptersUpdated(List<ChapterBean> beans) {
                // For example, chapters with candownload true, false and true start two tasks and
                // mark one as needing VIP.
                final List<Long> canDownloadChapterIds = new ArrayList<>();
                final List<Long> cannotDownloadChapterIds = new ArrayList<>();
                for(final ChapterBean bean : beans) {
                    if(bean.candownload) {
                        canDownloadChapterIds.add(bean.mRid);
                    } else {
                        cannotDownloadChapterIds.add(bean.mRid);
                    }
                }
                KwTsApi.getTsDownloader().startTasks(canDownloadChapterIds);
                KwTsApi.getTsDownloader().markTasksNeedVip(cannotDownloadChapterIds);
            }
        });
    }

    /**
     * Any action value other than the two constants does nothing.
     */
    public void onBatchAction(final int action) {
        if(action == ACTION_PAUSE_ALL) {
            KwTsApi.getTsDownloader().pauseAllTasks();
        } else if(action == ACTION_DOWNLOAD) {
            // With no downloading tasks nothing is verified.
            final List<DownloadBean> downloadBeans = KwTsApi.getTsDownloader().getDownloadingTasks();
            List<BookBean> books = new ArrayList<>();
            List<ChapterBean> chapters = new ArrayList<>();
            Map<Long, List<ChapterBean> > cmaps = new HashMap<>();
            // Collects one BookBean per distinct book id, in first-seen order, and every chapter
            // in task order. Tasks from books A, A and B give books [A, B] and three chapters.
            for(int i=0; i< downloadBeans.size(); i++) {
                final DownloadBean download = downloadBeans.get(i);
                if(!cmaps.containsKey(download.bookId)) {
                    books.add(download.getBook());
                    List<ChapterBean> cs_ = new ArrayList<>();
                    cs_.add(download.getChapter());
                    cmaps.put(download.bookId, cs_);
                } else {
                    cmaps.get(download.bookId).add(download.getChapter());
                }
                chapters.add(download.getChapter());
            }
            if(books.isEmpty()) {
                return;
            }
            // Verification runs once, with the first book and the full chapter list.
            verifyAndDownloadChapters(books.get(0), chapters);
        }
    }

    @Override
    public void onClick(final int action, final long rid) {
        if(action == 0) {
            DialogUtils.showConfirmDialog(getContext(), "", "是否删除书籍？", "确定", "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        KwTsApi.getTsDownloader().deleteTask(rid);
                    }
                }
            });
        } else {
            // The getTask result is dereferenced directly, so rid must name an existing task.
            final DownloadBean download = KwTsApi.getTsDownloader().getTask(rid);
            // Paused or VIP-blocked tasks are verified before restarting; a task in any other
            // state is paused.
            if(download.status == DownloadState.PAUSE || download.status == DownloadState.NEEDVIP) {
                verifyAndDownloadChapter(download.getBook(), download.getChapter());
            } else {
                KwTsApi.getTsDownloader().pauseTask(rid);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detached in onDestroy, to pair with the attach in onViewCreated.
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_TS_DOWNLOAD, downloadObserver);
    }
}
