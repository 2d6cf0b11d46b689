/*
 * Presenter for the now-playing screen. It reads from and controls the shared player through
 * KwTsApi.getPlayHelper() and pushes the results to the view. attach registers four observers with
 * MessageManager, and detach removes them, stops the progress timer and cancels the latest-chapter
 * request. playNext is the loading entry point: it fetches book info, which then triggers the
 * charge lookup, fetches the latest chapter and subscription state, and starts a progress timer.
 * Several interface methods do something other than their names suggest, so each one is described
 * by what it calls.
 */
package cn.zenrevik.tingshucar.ui.mvp.presenter;

import android.text.TextUtils;
import android.util.Log;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;
import cn.zenrevik.tingshucar.ui.mvp.contract.NowPlayContract;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IDownloadObserver;
import com.zenrevik.tskit.core.observers.IPlayControlObserver;
import com.zenrevik.tskit.core.observers.ISubscribeObserver;
import com.zenrevik.tskit.core.observers.IUserInfoMgrObserver;
import com.zenrevik.tskit.core.observers.ext.PlayControlObserver;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;
import com.zenrevik.tskit.mgr.subscribe.ISubscribeMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChargeInfo;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.playcontrol.PlayHelper;
import com.zenrevik.tskit.utils.ChargeUtil;
import com.zenrevik.tskit.utils.KwTimer;
import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.utils.toast.KwToast;

import java.util.List;

/**
 * 当前播放
 */

public class NowPlayPresenter implements NowPlayContract.IPresenter<NowPlayContract.IModel, NowPlayContract.IView> {
    private NowPlayContract.IView view;
    private NowPlayContract.IModel model;
    private BookBean book;
    /**
     * Set while a subscribe request is in flight and cleared on both success and failure, so a
     * repeated tap cannot start a second request.
     */
    private boolean subscribing = false;
    /**
     * Created by playNext, stopped by playPrevious and detach, and restarted by purchase.
     */
    private KwTimer timer = null;
    /**
     * Last charge info loaded, either parsed from the cache or fetched from the network, and
     * returned by getChargeInfo.
     */
    private ChargeInfo chargeInfo;

    /**
     * Each player event refreshes only the parts of the view it affects: a chapter change
     * refreshes the book info and play state.
     */
    private IPlayControlObserver playControlObserver = new PlayControlObserver() {
        @Override
        public void onChapterChanged(int index) {
            refreshView();
        }

        @Override
        public void onChaptersLoaded(boolean isSuccess, List<ChapterBean> chapters, int requestId) {
            // The view receives the model's full chapter list plus the size of the newly loaded
            // batch (0 when that batch is null). Nothing is shown when the model's list is null.
            if (view != null) {
                List<ChapterBean> chapterSources = model.getChapterList();
                if (chapterSources != null) {
                    if (chapters != null) {
                        view.showChapters(chapterSources, isSuccess, chapters.size(), requestId);
                    }else {
                        view.showChapters(chapterSources, isSuccess, 0, requestId);
                    }
                }
            }
        }

        @Override
        public void onPlayStateChanged(boolean isPlaying) {
            if (view != null && model != null) {
                view.updateProgress(KwTsApi.getPlayHelper().getCurrentPos(), KwTsApi.getPlayHelper().getDuration(), KwTsApi.getPlayHelper().getBufferPos());
                view.setPlaying(KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PLAYING);
                view.refresh();
            }
        }
    };

    IUserInfoMgrObserver userInfoObserver = new IUserInfoMgrObserver() {
        @Override
        public void onUserChanged(int status) {

        }

        @Override
        public void onUserStatusChanged(int status, boolean success) {

        }
    };

    private ISubscribeObserver subscribeObserver = new ISubscribeObserver() {
        @Override
        public void onSubscribeChanged(BookBean book, boolean subscribed) {
            if (view!= null) {
                BookBean curBook = KwTsApi.getPlayHelper().getCurBook();
                // Only applies the change when it concerns the book that is currently playing.
                // Changes for other books are ignored.
                if (curBook != null && curBook.mBookId == book.mBookId) {
                    view.setSubscribed(subscribed);
                }
            }
        }
    };

    IDownloadObserver downloadObserver = new IDownloadObserver() {
        @Override
        public void onReport_Progress(DownloadBean db, int progress) {

        }

        @Override
        public void onReport_FileLength(DownloadBean db, int fileLength) {

        }

        @Override
        public void onReport_State(DownloadBean db, DownloadState state) {
            // Any download state change, delete or data change re-shows the current chapter,
            // whichever book the event concerns.
            if (view != null) {
                view.showCurrentChapter(KwTsApi.getPlayHelper().getCurChapter());
            }
        }

        @Override
        public void onReport_Delete(long bookRid, long rid) {
            if (view != null) {
                view.showCurrentChapter(KwTsApi.getPlayHelper().getCurChapter());
            }
        }

        @Override
        public void onReport_DataChanged(long bookRId) {
            if (view != null) {
                view.showCurrentChapter(KwTsApi.getPlayHelper().getCurChapter());
            }
        }
    };

    /**
     * Toggles playback: while playing it pauses, otherwise it resumes. The view then gets the
     * expected state rather than the player's status after the call.
     */
    @Override
    public void refreshData() {
        boolean isPlaying;
        if (KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PLAYING) {
            KwTsApi.getPlayHelper().pause();
            isPlaying = false;
        }  else {
            KwTsApi.getPlayHelper().resume();
            isPlaying = true;
        }
        if (view != null) {
            view.setPlaying(isPlaying);
        }
    }

    /**
     * Subscribes the current book when getLoginStatus returns 1 or 2. Otherwise it shows a login
     * dialog and a toast, but only if MainActivity has an instance.
     */
    @Override
    public void playFrom(PlaySourceType playSourceType) {
        int status = KwTsApi.getTsUserInfo().getLoginStatus();
        if (status == 2 || status == 1) {
            BookBean book = KwTsApi.getPlayHelper().getCurBook();
            if (book == null) {
                return;
            }
            // Returns without calling back while a previous request is still pending.
            if (subscribing) {
                return;
            }
            subscribing = true;
            KwTsApi.getSubscribeMgr().subscribe(book, new ISubscribeMgr.OnSubscriptCallBack() {
                @Override
                public void onSuccess(boolean subscribe) {
                    if (subscribe) {
                        // The source label comes from the playSourceType captured by this call.
                        // The book is read again when the callback runs.
                        ServiceLogUtils.logSubscribe(KwTsApi.getPlayHelper().getCurBook(), JumpUtils.toSourceString(playSourceType), 1);
                    } else {
                        ServiceLogUtils.logSubscribe(KwTsApi.getPlayHelper().getCurBook(), JumpUtils.toSourceString(playSourceType), 0);
                    }
                    if (view != null) {
                        view.setSubscribed(subscribe);
                    }
                    subscribing = false;
                }

                @Override
                public void onFail() {
                    subscribing = false;
                }
            });
        } else {
            if (MainActivity.getInstance() != null) {
                DialogUtils.showLoginDialog(MainActivity.getInstance());
                KwToast.show("登录后才能订阅哦～");
            }
        }
    }

    /**
     * Loads charge info for the field book. It first tries the single cache entry under
     * "PlayControl"/"tingshuPlayPrice" and only falls back to a network request when that entry is
     * empty. It needs model, book and view, so it runs from the book-info callback in playNext,
     * after book has been set.
     */
    private void loadChargeInfo() {
        Log.e("tracePlay","getPrice() ");
        // step 1: 获取章节列表
        final List<ChapterBean> channels = model.getChapterList();
        // With no chapter list, book or view, no charge info is loaded or shown.
        if (channels == null || book == null || view == null) {
            return;
        }

        // step 2: 查询缓存
        String sp = ConfMgr.getString("PlayControl", "tingshuPlayPrice", "");
        if (!TextUtils.isEmpty(sp)) {
            try {
                // The cache is four space-separated fields: bookId, payType, price, isVIP. For
                // example, "42 1 30 true" gives bookId 42, payType 1, price 30 and isVIP true. The
                // last three are parsed only when bookId matches the current book.
                String[] strings = sp.split(" ");
                ChargeInfo chargeInfo = new ChargeInfo();
                chargeInfo.bookId = Integer.parseInt(strings[0]);
                if (chargeInfo.bookId == book.mBookId) {
                    chargeInfo.payType = Integer.parseInt(strings[1]);
                    chargeInfo.price = Integer.parseInt(strings[2]);
                    chargeInfo.isVIP = Boolean.parseBoolean(strings[3]);
                    this.chargeInfo = chargeInfo;
                    view.showChargeChapters(channels, true, chargeInfo);
                } else {
                    // 缓存记录bookId与当前的不匹配，清除缓存
                    view.showChargeChapters(channels, true, null);
                    // A cached entry for a different book is shown as null charge info and then
                    // cleared. The recursive call then re-reads the cleared entry and so takes the
                    // network branch.
                    ConfMgr.putString("PlayControl", "tingshuPlayPrice", "",false);
                    loadChargeInfo();
                }
            } catch (Exception e) {
                // Malformed cache text, such as too few fields or non-numbers, is only printed.
                // chargeInfo and the view stay as they were.
                e.printStackTrace();
            }
        } else {
            // step 3: 网络请求
            KwTsApi.fetchChargeInfo(new HttpParam.ChargeInfoBuilder()
                .setBookId(book.mBookId + "").build(), (resultInfo, chargeInfo) -> {
                // Only code 1000 with non-null info is stored, cached in the same four-field
                // format, and shown. Other results change nothing.
                if (resultInfo.code == 1000 && chargeInfo != null) {
                    this.chargeInfo = chargeInfo;
                    // 缓存 price信息
                    String cache = chargeInfo.bookId + " " + chargeInfo.payType + " " + chargeInfo.price + " " + chargeInfo.isVIP;
                    ConfMgr.putString("PlayControl", "tingshuPlayPrice", cache, false);
                    if (view != null) {
                        view.showChargeChapters(channels, true, chargeInfo);
                    }
                }
            }, null);
        }

    }
    private static void showDownloadStartToast() {
        KwToast.show("开始下载");
    }

    @Override
    public void attach(NowPlayContract.IModel model, NowPlayContract.IView view) {
        this.view = view;
        this.model = model;

        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_TINGSHUCONTROL, playControlObserver);
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_SUBSCRIBE, subscribeObserver);
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_TS_DOWNLOAD, downloadObserver);


    }

    /**
     * Despite its name, this only calls loadNearChapters with the flag.
     */
    private void setAutoPlay(boolean isChecked) {
        PlayHelper.getInstance().loadNearChapters(isChecked);
    }


    /**
     * Forwards to setAutoPlay and does not change the subscription.
     */
    @Override
    public void toggleSubscribe(boolean isChecked) {
        setAutoPlay(isChecked);
    }

    @Override
    public boolean canPlayChapter(ChapterBean chapterBean) {
        return ChargeUtil.canPlay(chapterBean);
    }
    /**
     * Shows the empty state first, then shows book info when the model's async fetch succeeds.
     * Failures leave the view empty. The play state is set at once from the player status.
     */
    private void refreshView() {
        if (view != null) {

            view.showEmpty();
            model.fetchBookInfo(new NowPlayContract.OnBookInfoCallBack() {
                @Override
                public void onSuccess(BookBean bookBean, ChapterBean chapterBean) {
                    if (view != null) {
                        view.showBookInfo(bookBean, chapterBean);
                    }
                }

                @Override
                public void onFail() {

                }
            });

            view.setPlaying( KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PLAYING);

        }
    }

    @Override
    public void detach() {
        // Undoes attach: each observer that attach registered is detached with the same MessageID.
        if(timer != null){
            timer.stop();
        }
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_TINGSHUCONTROL, playControlObserver);
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_SUBSCRIBE, subscribeObserver);
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_TS_DOWNLOAD, downloadObserver);
        if(listenerWrapper != null){
            listenerWrapper.cancel();
        }
        // Only view is cleared here. Callbacks check view, so results that arrive later are
        // dropped.
        view = null;
    }

    /**
     * Skips to the next chapter via playNext(false, 0) and then refreshes the view.
     */
    @Override
    public void subscribe() {
        KwTsApi.getPlayHelper().playNext(false,0);
        refreshView();
    }

    /**
     * Goes back to the previous chapter and then refreshes the view.
     */
    @Override
    public void loadLatestChapter() {
        KwTsApi.getPlayHelper().playPrev();
        refreshView();
    }

    /**
     * Queues the current chapter for download. It needs a network connection and a current
     * chapter, and the toast text comes from MainActivity's resources.
     */
    @Override
    public void loadBookInfo() {
        if (!NetworkStateUtil.isConnected()) {
            ToastUtils.showToast(MainActivity.getInstance().getString(R.string.network_error_tip));
            return;
        }

        ChapterBean channel = KwTsApi.getPlayHelper().getCurChapter();
        if (channel == null) {
            return;
        }
        // A chapter whose mRid already has a task is not queued again. The user is told it has
        // already been downloaded.
        if (KwTsApi.getTsDownloader().findTask(channel.mRid) == null) {
            BookBean book = KwTsApi.getPlayHelper().getCurBook();
            KwTsApi.getTsDownloader().addTask(book, channel, () -> showDownloadStartToast());
        } else {
            KwToast.show("该章节已经下载");
        }

    }



    /**
     * Handle for the pending latest-chapter request, kept so detach can cancel it.
     */
    private ListenerWrapper listenerWrapper;

    /**
     * Starts loading the screen. It fires three independent async requests, for book info, latest
     * chapter and subscription state, then starts the progress timer. It does nothing unless both
     * view and model are set.
     */
    @Override
    public void playNext() {
        if (view != null && model != null) {
            model.fetchBookInfo(new NowPlayContract.OnBookInfoCallBack() {
                @Override
                public void onSuccess(BookBean bookBean, ChapterBean chapterBean) {
                    book = bookBean;
                    if (view != null) {
                        view.showBookInfo(book, chapterBean);
                    }
                    // book must be assigned before this call, because loadChargeInfo returns early
                    // when book is null.
                    loadChargeInfo();
                }

                @Override
                public void onFail() {

                }
            });

            listenerWrapper = model.fetchLatestChapter(new NowPlayContract.OnLatestChapterCallBack() {
                @Override
                public void onSuccess(ChapterBean chapterBean) {
                    if (view != null) {
                        view.showLatestChapter(chapterBean);
                    }
                }

                @Override
                public void onFail() {

                }
            });

            model.fetchSubscribeState(new NowPlayContract.OnIsSubscribeCallback() {
                @Override
                public void onSuccess(boolean b) {
                    if (view != null) {
                        view.setSubscribed(b);
                    }
                }

                @Override
                public void onFail() {

                }
            });

            // Each tick pushes the current position, duration and buffer position to the view. A
            // new timer is created on every call, and the field keeps only the latest one.
            timer = new KwTimer(new KwTimer.Listener() {
                @Override
                public void onTimer(KwTimer timer) {
                    if (view != null) {
                        view.updateProgress(KwTsApi.getPlayHelper().getCurrentPos(),KwTsApi.getPlayHelper().getDuration(), KwTsApi.getPlayHelper().getBufferPos());
                    }
                }
            });

            timer.start(1000);
        }
    }


    /**
     * Only stops the progress timer, and only when it is running.
     */
    @Override
    public void playPrevious() {
        if(timer != null && timer.isRunning()){
            timer.stop();
        }

    }

    /**
     * Restarts the progress timer with the same interval of 1000. It does nothing before playNext
     * has created it.
     */
    @Override
    public void purchase() {
        if (timer != null) {
            timer.start(1000);
        }

    }

    @Override
    public ChargeInfo getChargeInfo() {
        return chargeInfo;
    }

    //列表item点击
    @Override
    public void onItemClick(int index, PlaySourceType playSourceType) {

        // The index must be less than the player's chapter list size. Otherwise the click is
        // ignored and nothing is logged or played.
        List<ChapterBean> chapterBeans = KwTsApi.getPlayHelper().getChapterList();
        if (chapterBeans != null && chapterBeans.size() > index) {
            ChapterBean ch = KwTsApi.getPlayHelper().getCurChapter();
            // The play log uses the chapter that was current before the switch, with the current
            // book's name added as a sub-label. Playback then starts at the clicked index from
            // position 0.
            PlaySourceType sourceType = new PlaySourceType(playSourceType).addSubLabel(KwTsApi.getPlayHelper().getCurBook().mName);
            ServiceLogUtils.logPlay(ch, KwTsApi.getPlayHelper().getDuration(), JumpUtils.toSourceString(sourceType));
            KwTsApi.getPlayHelper().play(KwTsApi.getPlayHelper().getCurBook(), KwTsApi.getPlayHelper().getChapterList(), index, 0);
            refreshView();
        }
    }
}
