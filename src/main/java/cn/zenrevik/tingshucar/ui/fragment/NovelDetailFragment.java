/*
 * Shows one book's detail page: the cover, title, subscribe and buy buttons, and a paged chapter
 * list that grows forward on load-more and backward on pull-down refresh. The chapter list request
 * and the charge-info request both decrement pendingRequests, and showChapters draws nothing until
 * that counter reaches zero, so the first page waits for both. Pages come from the network or from
 * two per-sort-order caches keyed by page number, and each fetched page goes through a charge
 * check before it is cached and shown. Observers for user, download, subscribe, payment and
 * playback events are added in onViewCreated and removed in onDestroy, and they redraw the list or
 * reload charge data.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.base.view.CommonRefreshLayout;
import cn.zenrevik.base.view.CommonScrollBar;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.ChapterAdapter;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IDownloadObserver;
import com.zenrevik.tskit.core.observers.ISubscribeObserver;
import com.zenrevik.tskit.core.observers.IUserInfoMgrObserver;
import com.zenrevik.tskit.core.observers.IWebPAyObserver;
import com.zenrevik.tskit.core.observers.ext.PlayControlObserver;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.mgr.subscribe.ISubscribeMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.BookIdsInfo;
import com.zenrevik.tskit.open.bean.BookPayInfo;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChapterListInfo;
import com.zenrevik.tskit.open.bean.ChargeInfo;
import com.zenrevik.tskit.open.param.BookInfoParam;
import com.zenrevik.tskit.open.param.ChapterListParam;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.service.PlayDelegate;
import com.zenrevik.tskit.utils.ChargeUtil;
import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.verify.AbstractChargeBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detail page for a single book, opened through open or openWithChapter with a bundle that names
 * the book and, optionally, a chapter to start from.
 */
public class NovelDetailFragment extends BaseOnlineFragment {

    /**
     * Book being shown; onBookInfoFetched replaces it once a full record with a description has
     * been fetched.
     */
    private BookBean currentBook;

    /**
     * Chapter passed in by openWithChapter; it picks the starting page and is the target of
     * autoPlay and autoDownload.
     */
    private ChapterBean currentChapter;

    /**
     * When true, the first non-clearing page shown plays currentChapter, and then the flag is
     * reset.
     */
    private boolean autoPlay;

    /**
     * Holds only the page loaded most recently, not the whole list; the adapter keeps the full
     * list.
     */
    private ChapterListInfo chapterListInfo;

    // SORT_TYPE_INDEX 为正序，SORT_TYPE_REVERSE 为倒序
    private int sortType = ChapterListParam.SORT_TYPE_INDEX;

    /**
     * Page number of the next earlier page that pull-down refresh loads; it goes down after each
     * backward load, and -1 means no earlier page is left.
     */
    private int chapterIndex = -1;


    /**
     * 请求章节列表时的离线标记
     */
    private boolean offlineLine;

    private TextView titleView;

    protected RecyclerView playlistView;

    protected CommonRefreshLayout refreshLayout;

    private ChapterAdapter adapter = null;

    /**
     * Page number of the next page that load-more fetches, counted from 0; it goes up after each
     * forward load.
     */
    private int pageIndex;

    /**
     * Chapters per page; it is also used to work out the starting page and the load-more end, and
     * buildChapterRanges is given the same 50.
     */
    private int pageSize = 50;

    private ImageView coverView;

    private ImageView infoView;

    private LinearLayoutManager layoutManager;

    private LinearLayout orderLayout;

    private TextView subscribeView;

    private TextView buyView;


    private TextView orderIconView;

    private TextView orderView;

    private TextView selectView;

    /**
     * Cached result of fetchBookIds, kept after the first success for the download dialog.
     */
    private BookIdsInfo bookIdsInfo;


    /**
     * Cached result of fetchBookPayInfo, kept after the first success for the download dialog.
     */
    private BookPayInfo payInfo;

    /**
     * Last charge info fetched with code 1000; a failed fetch leaves the earlier value in place.
     */
    private ChargeInfo chargeInfo;

    /**
     * Counts the first chapter-list response and the charge-info response; showChapters returns
     * early while this is above zero.
     */
    private int pendingRequests = 2;

    // 网络请求
    private ListenerWrapper bookInfoRequest;

    private ListenerWrapper chapterListRequest;

    private ListenerWrapper bookIdsRequest;

    private ListenerWrapper payInfoRequest;

    private ListenerWrapper chargeInfoRequest;


    /**
     * Range labels for the chapter select dialog; they are built once on first use and reused
     * afterwards.
     */
    private List<String> selectItems;


    /**
     * 是否自动下载该章节
     */
    private boolean autoDownload;

    /**
     * Pages in forward order, keyed by page number as a string, for example "2"; reloadAll clears
     * them.
     */
    private Map<String, ChapterListInfo> positiveChapterCache = new HashMap<>();

    /**
     * Pages in reverse order, kept apart from the forward cache because the same page number holds
     * different chapters in each order.
     */
    private Map<String, ChapterListInfo> reverseChapterCache = new HashMap<>();

    /**
     * Picks the vertical or the horizontal top and content layouts from the device orientation
     * before any view is inflated.
     */
    public NovelDetailFragment() {
        super();
        int topId;
        int contentId;
        if (DeviceUtils.isVertical()) {
            topId = R.layout.layout_list_detail_title_top_vertical;
            contentId = R.layout.layout_book_detail_vertical;
        } else {
            topId = R.layout.layout_list_detail_title_top;
            contentId = R.layout.layout_book_detail;
        }
        setTopLayoutRes(topId);
        setContentLayoutRes(contentId);
    }

    /**
     * Pops the active page first if it is also a book detail, so opening another book replaces it
     * instead of stacking on top; the bundle keys match those read in onViewCreated.
     */
    public static void open(BookBean book, PlaySourceType sourceType, boolean offlineLine) {
        KwFragmentController controller = KwFragmentController.getInstance();
        if (controller.getActiveFragment() instanceof NovelDetailFragment) {
            controller.popFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("offline_line", offlineLine);
        bundle.putParcelable("book_bean", book);
        bundle.putSerializable("key_source", sourceType);
        controller.showFragment("NovelDetailFragment", NovelDetailFragment.class, bundle);
    }

    /**
     * Same as open, but also passes a chapter and the autoplay and autodownload flags, which make
     * the page start at and act on that chapter.
     */
    public static void openWithChapter(BookBean book, ChapterBean chapter, boolean autoPlay, boolean autoDownload, PlaySourceType sourceType, boolean offlineLine) {
        KwFragmentController controller = KwFragmentController.getInstance();
        if (controller.getActiveFragment() instanceof NovelDetailFragment) {
            controller.popFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("offline_line", offlineLine);
        bundle.putParcelable("book_bean", book);
        bundle.putParcelable("chapter_bean", chapter);
        bundle.putBoolean("autoplay", autoPlay);
        bundle.putBoolean("autodownload", autoDownload);
        bundle.putSerializable("key_source", sourceType);
        controller.showFragment("NovelDetailFragment", NovelDetailFragment.class, bundle);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes back the keys that onViewCreated reads, except autodownload, so a restored page
        // shows the same book, chapter and source.
        outState.putSerializable("key_source", sourceType);
        outState.putParcelable("book_bean", currentBook);
        outState.putParcelable("chapter_bean", currentChapter);
        outState.putBoolean("autoplay", autoPlay);
        outState.putBoolean("offline_line", offlineLine);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bundle comes from savedInstanceState or the arguments through resolveArgs; the code
        // below reads currentBook without a null check, so a book is required.
        Bundle bundle = resolveArgs(savedInstanceState);
        view.findViewById(R.id.iv_back).setOnClickListener(clickListener);
        titleView = view.findViewById(R.id.tv_title_name);
        if (bundle != null) {
            sourceType = (PlaySourceType) bundle.getSerializable("key_source");
            currentBook = bundle.getParcelable("book_bean");
            currentChapter = bundle.getParcelable("chapter_bean");
            autoPlay = bundle.getBoolean("autoplay");
            autoDownload = bundle.getBoolean("autodownload");
            offlineLine = bundle.getBoolean("offline_line");
            titleView.setText(currentBook.mName);
            if (currentChapter != null) {
                // Starts on the page holding the chapter, and sets the page before it as the
                // pull-down target. For example, mIndex 120 gives (119) / 50 = 2, so chapters
                // 101-150 load first and chapterIndex is 1; mIndex 1 or 0 gives page 0 and -1.
                pageIndex = Math.max(currentChapter.mIndex - 1, 0) / pageSize;
                chapterIndex = pageIndex - 1;
            }
        }
        titleView.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.text_color));
        playlistView = view.findViewById(R.id.rv_playlist);
        subscribeView = view.findViewById(R.id.tv_subscribe);
        buyView = view.findViewById(R.id.tv_buy);
        orderIconView = view.findViewById(R.id.iv_order);
        orderView = view.findViewById(R.id.tv_order);
        selectView = view.findViewById(R.id.tv_select);
        buyView.setOnClickListener(clickListener);
        orderLayout = view.findViewById(R.id.linear_order);
        orderLayout.setOnClickListener(clickListener);
        view.findViewById(R.id.linear_selcet).setOnClickListener(clickListener);
        view.findViewById(R.id.linear_selcet_down).setOnClickListener(clickListener);
        subscribeView.setOnClickListener(clickListener);
        // A login status of 0 is the logged-out case, the same one for which the subscribe click
        // shows the login dialog, so no subscribe query is made.
        if (KwTsApi.getTsUserInfo().getLoginStatus() == 0) {
            subscribeView.setText("立即订阅");
        } else {
            refreshSubscribeState();
        }
        coverView = view.findViewById(R.id.iv_cover);
        infoView = view.findViewById(R.id.iv_info);
        infoView.setOnClickListener(clickListener);
        // The cover is drawn with rounded corners whose radius comes from the x8 dimension
        // resource.
        int radius = getResources().getDimensionPixelOffset(R.dimen.x8);
        KwRequestOptions options = GlideUtils.getRequestOptions(2).transform(new RoundedCorners(radius));
        GlideUtils.with(this).load(currentBook.mImgUrl).apply(options).into(coverView);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.enableRefresh();
        refreshLayout.enableLoadMore();
        CommonScrollBar scrollBar = view.findViewById(R.id.scrollBar);
        refreshLayout.bindScrollBar(scrollBar);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        playlistView.setLayoutManager(layoutManager);
        adapter = new ChapterAdapter(getContext());
        // A tap plays the tapped chapter when it is playable; otherwise it opens web pay for that
        // chapter, which needs chargeInfo to know the VIP flag.
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter holder, int position) {
                try {


                    ChapterBean chapterBean = adapter.getChapter(position);
                    // Play logging and the PlayFragment source are only set when the page was
                    // opened with a bundle.
                    if (ChargeUtil.isChapterPlayable(chapterBean)) {
                        if (bundle != null) {
                            PlaySourceType sourceName = new PlaySourceType(sourceType).addSubLabel(currentBook.mName);
                            if (chapterBean != null) {
                                ServiceLogUtils.logPlay(chapterBean, KwTsApi.getPlayHelper().getProgress(), JumpUtils.toSourceString(sourceName));
                            }
                        }

                        // Hands the whole adapter list to the player with the tapped position as
                        // the start, so playback can go on through the chapters loaded so far.
                        KwTsApi.getPlayHelper().play(currentBook, adapter.getChapters(), position, 0);
                        adapter.notifyDataSetChanged();

                        Bundle playBundle = new Bundle();
                        if (bundle != null) {
                            playBundle.putSerializable("key_source", sourceType);
                            ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(PlaySourceType.PLAY_PAGE));
                        }

                        KwFragmentController.getInstance().showFragment(PlayFragment.class.getName(), PlayFragment.class, playBundle);
                        if (chargeInfo != null) {
                            // Stores bookId, payType, price and isVIP as one space-separated
                            // string under the PlayControl config key.
                            ConfMgr.putString("PlayControl", "tingshuPlayPrice", chargeInfo.bookId + " " + chargeInfo.payType + " " + chargeInfo.price + " " + chargeInfo.isVIP, false);
                        }

                    } else {
                        if (chargeInfo != null) {
                            JumpUtils.openWebPayWithParams(getContext(), currentBook.mBookId, chapterBean.mRid, chargeInfo.isVIP);
                        } else {
                            ToastUtils.showSpecialToast(R.string.loading_toast);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Starts a download for one row, unless there is no network or the downloader already has
        // a record for that chapter's rid.
        adapter.setOnDownLoadListener(new ChapterAdapter.OnDownLoadListener() {
            @Override
            public void onDownload(ChapterAdapter holder, int position) {
                if (!NetworkStateUtil.isConnected()) {
                    ToastUtils.showToast(getString(R.string.network_error_tip));
                    return;
                }
                ChapterBean bean = holder.getChapters().get(position);
                // Any existing download record, finished or not, counts as already downloaded.
                DownloadBean downloadBean = KwTsApi.getTsDownloader().getDownloadBean(bean.mRid);
                if (downloadBean == null) {
                    KwTsApi.getTsDownloader().download(currentBook, bean, () -> notifyStartDownload(position));
                } else {
                    ToastUtils.showToast("该章节已经下载");
                }
            }

            private void notifyStartDownload(int position) {
                adapter.notifyItemChanged(position);
                ToastUtils.showToast("开始下载");
            }
        });

        playlistView.setAdapter(adapter);

        // A page opened from the source whose label matches main_title_news starts in reverse
        // order, so it shows the newest chapters first.
        String name = getResources().getString(R.string.main_title_news);

        if (sourceType.getLabel().equals(name)) {
            sortType = ChapterListParam.SORT_TYPE_REVERSE;
            setSortOrder(sortType);
        }

        // The charge info, the book info (fetched only if the description is missing) and the
        // first chapter page are requested together; the page shows once both the charge info and
        // the chapter list have answered.
        fetchChargeInfo(false);


        showBookInfo(false);
        loadChapters(false, true);

        // Load-more fetches the page at pageIndex and adds it after the list, while refresh
        // fetches the page at chapterIndex and adds it before; refresh stops at once when
        // chapterIndex is -1, because there is no earlier page.
        refreshLayout.setOnRefreshListener(new CommonRefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore() {

                LogMgr.e("novelTag", "onLoadMore");
                loadChapters(false, true);
            }

            @Override
            public void onRefresh() {
                LogMgr.e("novelTag", "onRefresh"); if (chapterIndex == -1) {
                    refreshLayout.stopRefresh(true);
                } else {
                    loadChapters(false, false);
                }
            }
        });

        // 监听数据变化
        MessageManager.getInstance().addObserver(MessageID.OBSERVER_USERINFO, userInfoObserver);
        // Each observer added here is removed again in onDestroy with the same message ID.
        MessageManager.getInstance().addObserver(MessageID.OBSERVER_TS_DOWNLOAD, downloadObserver);
        MessageManager.getInstance().addObserver(MessageID.OBSERVER_SUBSCRIBE, subscribeObserver);
        MessageManager.getInstance().addObserver(MessageID.OBSERVER_PAYSUCCESS, payObserver);
        MessageManager.getInstance().addObserver(MessageID.OBSERVER_TINGSHUCONTROL, playControlObserver);
    }

    /**
     * Loads the page at pageIndex again through the same path as load-more, which reads the cache
     * first.
     */
    @Override
    protected void loadData() {
        super.loadData();
        loadChapters(false, true);
    }

    /**
     * Logs completed or failed downloads with 1 or 0 and the page source, then redraws every row
     * so the download marks update.
     */
    IDownloadObserver downloadObserver = new IDownloadObserver() {
        @Override
        public void onReport_State(DownloadBean downloadBean, DownloadState state) {
            Log.e("novelTagFor","下载状态发生变化");
            if (state == DownloadState.COMPLETED) {
                ServiceLogUtils.logDownload(downloadBean, JumpUtils.toSourceString(sourceType), 1);
            } else if (state == DownloadState.FAILED) {
                ServiceLogUtils.logDownload(downloadBean, JumpUtils.toSourceString(sourceType), 0);
            }
            // 只需要刷新状态，使用不到下载bean信息
            if (playlistView.isComputingLayout()) {
                // RecyclerView does not accept adapter notifications while it is computing a
                // layout, so in that case the redraw is posted to run after the current pass.
                playlistView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onReport_Delete(long bookId, long chapterId) {
            if (playlistView.isComputingLayout()) {
                playlistView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onReport_DataChanged(long bookId) {
        }

        @Override
        public void onReport_Progress(DownloadBean downloadBean, int code) {
        }

        @Override
        public void onReport_FileLength(DownloadBean downloadBean, int code) {

        }
    };

    /**
     * Any user switch or login change can alter prices, VIP state and subscription, so both
     * callbacks reload all of it.
     */
    private IUserInfoMgrObserver userInfoObserver = new IUserInfoMgrObserver() {
        @Override
        public void onUserChanged(int useType) {
            reloadAll();
        }

        @Override
        public void onUserStatusChanged(int userStatus, boolean loginState) {
            reloadAll();
        }
    };

    /**
     * Set while a subscribe request is in flight; it blocks repeat taps and is reset on either the
     * success or the failure callback.
     */
    private boolean subscribing = false;

    /**
     * Reacts only to events for the book on this page, and updates the button text to match the
     * new subscription state.
     */
    ISubscribeObserver subscribeObserver = new ISubscribeObserver() {
        @Override
        public void onSubscribeChanged(final BookBean bookBean, boolean isSubscribe) {
            if (currentBook == null || currentBook.mBookId != bookBean.mBookId) {
                return;
            }
            if (isSubscribe) {
                LogMgr.e("novelTag", "已订阅");
                subscribeView.setText("已订阅");
            } else {
                subscribeView.setText("立即订阅");
            }
        }
    };


    /**
     * 充值成功支付回调
     */
    IWebPAyObserver payObserver = new IWebPAyObserver() {
        @Override
        public void onSuccess(String id) {
            try {
                // The id from the pay page is read as a book id; ids that do not parse as a number
                // are ignored, and other books do not trigger a reload.
                long bookId = Long.parseLong(id);
                if (bookId == currentBook.mBookId) {
                    reloadAll();
                }
            } catch (Exception e) {

            }

        }
    };

    /**
     * 播放状态回调
     */
    private PlayControlObserver playControlObserver = new PlayControlObserver() {

        // Each playback event redraws the list so the rows show the current play state; play start
        // also scrolls to the chapter being played.
        @Override
        public void onPlayError(PlayDelegate.ErrorCode errCode, long bookId, long chapterId) {

            adapter.notifyDataSetChanged();

        }

        @Override
        public void onPlayStart() {
            super.onPlayStart();
            adapter.notifyDataSetChanged();
            scrollToPlaying();
        }

        @Override
        public void onPlayPause() {
            super.onPlayPause();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoopChanged(boolean isLoopPlay) {
            super.onLoopChanged(isLoopPlay);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPlayStop() {
            super.onPlayStop();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPlayNext() {
            super.onPlayNext();
            adapter.notifyDataSetChanged();
        }
    };


    /**
     * Handles back, book info, sort order, chapter range select, batch download, buy and subscribe
     * for the views registered in onViewCreated.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    KwFragmentController.getInstance().popFragment();
                    break;
                case R.id.iv_info:
                    showBookInfo(true);
                    break;

                case R.id.linear_order:
                    // Flips the order and restarts from page 0 with no earlier page, replacing the
                    // list; pages from the other order are still served from their own cache.
                    if (chapterListInfo != null) {
                        if (sortType == ChapterListParam.SORT_TYPE_INDEX) {
                            sortType = ChapterListParam.SORT_TYPE_REVERSE;
                        } else {
                            sortType = ChapterListParam.SORT_TYPE_INDEX;
                        }
                        // The order button stays disabled until loadChapters answers from the
                        // cache or onChapterListFetched runs, so the order cannot be flipped again
                        // while a load is in progress.
                        orderLayout.setClickable(false);
                        setSortOrder(sortType);
                        pageIndex = 0;
                        chapterIndex = -1;
                        loadChapters(true, true);
                    } else {
                        ToastUtils.showToast("数据正在加载，请稍后重试");
                    }

                    break;
                case R.id.linear_selcet:

                    // The dialog needs the book description, which means the full book record from
                    // showBookInfo has arrived, because the ranges are built from
                    // currentBook.mCount.
                    if (chapterListInfo != null && currentBook != null && !TextUtils.isEmpty(currentBook.getDes())) {
                        // Index 0 is "全部"; for example, mCount 120 gives "全部", "1-50", "51-100"
                        // and "101-120".
                        if (selectItems == null) {
                            selectItems = buildChapterRanges(50);
                            selectItems.add(0, "全部");
                        }

                        DialogUtils.showSelectChaptersDialog(MainActivity.getInstance(), selectItems, new DialogUtils.onShowSelectChapters() {
                            @Override
                            public void onClick(int position) {
                                // Range labels count forward, so a reverse list is switched to
                                // forward order (setSortOrder also sets sortType) before the page
                                // is chosen.
                                if (sortType == ChapterListParam.SORT_TYPE_REVERSE) {
                                    setSortOrder(ChapterListParam.SORT_TYPE_INDEX);
                                }
                                // Position 0 is the "全部" entry, which restarts at page 0 with
                                // chapterIndex -1, so there is no earlier page to refresh. Range p
                                // (from position 1) is page p - 1, and the page before it becomes
                                // the pull-down target.
                                pageIndex = Math.max(position - 1, 0);
                                chapterIndex = pageIndex - 1;
                                loadChapters(true, true);
                            }
                        });
                    } else {
                        ToastUtils.showToast("数据正在加载，请稍后重试");
                    }
                    break;
                case R.id.linear_selcet_down:

                    if (currentBook != null && chapterListInfo != null) {

                        // Both the book ids and the pay info must be known before the download
                        // dialog can open; otherwise they are fetched in turn behind a loading
                        // state.
                        if (bookIdsInfo != null && payInfo != null) {
                            Map<String, ChapterListInfo> chapterInfoMap = sortType == ChapterListParam.SORT_TYPE_INDEX ? positiveChapterCache : reverseChapterCache;
                            DialogUtils.showDownloadDialog(chapterInfoMap, payInfo, bookIdsInfo, currentBook, chargeInfo);
                        } else {
                            // The loading state is hidden again in onPayInfoFetched; if the
                            // book-ids fetch fails, only a toast is shown.
                            stateUtils.showLoading();
                            requestBookIdsThenShowPay();
                        }
                    } else {
                        ToastUtils.showToast("数据正在加载，请稍后重试");
                    }
                    break;
                case R.id.tv_buy:
                    if (chargeInfo != null) {
                        // Opens web pay for the whole book, passing -1 where the item click passes
                        // a chapter rid.
                        JumpUtils.openWebPayWithParams(getContext(), currentBook.mBookId, -1L, chargeInfo.isVIP);
                    } else {
                        ToastUtils.showSpecialToast(R.string.loading_toast);
                    }
                    break;
                case R.id.tv_subscribe:
                    // A logged-out user gets the login dialog instead of a request.
                    if (KwTsApi.getTsUserInfo().getLoginStatus() == 0) {
                        DialogUtils.showLoginDialog(getContext());
                        return;
                    }
                    if (subscribing) {
                        return;
                    }
                    subscribing = true;
                    KwTsApi.getSubscribeMgr().subscribe(currentBook, new ISubscribeMgr.OnSubscriptCallBack() {
                        @Override
                        public void onFailed() {
                            subscribing = false;
                        }

                        @Override
                        public void onResult(boolean isSubscribe) {
                            Log.e("kwTest", "subscribeOrCancelBook sourceType =  " + JumpUtils.toSourceString(sourceType));
                            if (isSubscribe) {
                                // A successful subscribe is logged only when a bundle can be
                                // resolved; a cancel is always logged with 0.
                                if (resolveArgs(null) != null) {
                                    ServiceLogUtils.logSubscribe(currentBook, JumpUtils.toSourceString(sourceType), 1);
                                }
                            } else {
                                ServiceLogUtils.logSubscribe(currentBook, JumpUtils.toSourceString(sourceType), 0);
                            }
                            refreshSubscribeState();
                            subscribing = false;
                        }
                    });

                    break;
            }
        }
    };

    /**
     * Fetches the full book only when the description is missing, and shows the info dialog either
     * at once or after the fetch, if showDialog asks for it.
     */
    private void showBookInfo(boolean showDialog) {
        // When the description is already present and showDialog is false, nothing happens, which
        // is the case on page open for a book that was passed in complete.
        if (!(currentBook != null && !TextUtils.isEmpty(currentBook.getDes()))) {
            bookInfoRequest = KwTsApi.fetchBookInfo((new HttpParam.BookInfoBuilder()).setBookId("" + currentBook.mBookId).build(), ((info, book) -> onBookInfoFetched(showDialog, info, book)), null);
        } else if (showDialog) {
            DialogUtils.showBookInfoDialog(MainActivity.getInstance(), currentBook, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        }
    }

    /**
     * Code 1000 is taken as success here and in the other request callbacks; on success the
     * fetched book replaces currentBook for later requests and dialogs.
     */
    private void onBookInfoFetched(boolean showDialog, ResultInfo info, BookBean book) {
        if (info.code == 1000) {
            currentBook = book;
            if (showDialog) {
                DialogUtils.showBookInfoDialog(MainActivity.getInstance(), book, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        } else {
            ToastUtils.showToast("获取书籍详细失败，请稍后重试");
        }
    }


    /**
     * The clear flag is only passed on to showChapters, in case this response is the one that
     * brings pendingRequests to zero.
     */
    private void fetchChargeInfo(boolean clear) {
        chargeInfoRequest = KwTsApi.fetchChargeInfo(new HttpParam.ChargeInfoBuilder().setBookId("" + currentBook.mBookId).build(), (info, chargeInfo) -> onChargeInfoFetched(clear, info, chargeInfo), null);
    }

    /**
     * The counter goes down even when the fetch fails, so a failed charge request does not block
     * the chapter list; the list then shows without chargeInfo.
     */
    private void onChargeInfoFetched(boolean clear, ResultInfo info, ChargeInfo chargeInfo1) {
        if (info.code == 1000) {
            chargeInfo = chargeInfo1;
        }
        // When the chapter list is still pending, only the buy button is updated; the list itself
        // is drawn later, when the chapter response arrives.
        pendingRequests--;
        LogMgr.e("novelTagCount", pendingRequests + "    getPrice");
        if (pendingRequests == 0) {
            showChapters(clear, true);
        } else {
            updatePayLabel();
        }
    }

    /**
     * Draws chapterListInfo into the list, either replacing it (clear) or adding to it in the
     * direction local gives, and then moves the page counter for that direction.
     */
    private void showChapters(boolean clear, boolean local) {
        // Waits until the first chapter list and the charge info have both answered.
        if (pendingRequests > 0) {
            return;
        }

        refreshLayout.setLoadEnable(true);

        if (chapterListInfo != null) {

            hideState();
            if (refreshLayout.getVisibility() == View.GONE) {
                refreshLayout.setVisibility(View.VISIBLE);
            }
            // A clear load replaces every row and jumps to the top, as needed after a sort change
            // or a range pick.
            if (clear) {
                adapter.setChapters(chapterListInfo.getChapterBeans());
                LinearLayoutManager layoutManager = ((LinearLayoutManager) playlistView.getLayoutManager());
                layoutManager.scrollToPositionWithOffset(0, 0);
            } else {

                // local true adds a page after the loaded pages and local false adds one before
                // them; for a backward load, the list then scrolls to the position equal to the
                // new page's size.
                adapter.add(chapterListInfo.getChapterBeans(), local);
                // Scrolling down by the new page's length keeps in view the row that was at the
                // top before the earlier page went in front of it.
                if (!local) {

                    LinearLayoutManager layoutManager = ((LinearLayoutManager) playlistView.getLayoutManager());
                    layoutManager.scrollToPositionWithOffset(chapterListInfo.getChapterBeans().size(), 0);

                }
                if (autoPlay) {
                    // The chapter's place inside the loaded list. For example, chapter 120 on the
                    // page 101-150 gives 119 % 50 = 19, the 20th row.
                    int current = Math.max(currentChapter.mIndex - 1, 0) % adapter.getChapters().size();

                    KwTsApi.getPlayHelper().play(currentBook, adapter.getChapters(), current, 0);
                    autoPlay = false;
                }

                // The download flag is reset only once a network is present, so a try made offline
                // is repeated on the next page shown.
                if (autoDownload) {
                    if (!NetworkStateUtil.isConnected()) {
                        ToastUtils.showToast(getString(R.string.network_error_tip));
                    } else {
                        // The downloader gets currentChapter itself, and the row position is
                        // worked out the same way as for autoPlay, only to redraw that row.
                        autoDownload = false;
                        DownloadBean downloadBean = KwTsApi.getTsDownloader().getDownloadBean(currentChapter.mRid);
                        int current = Math.max(currentChapter.mIndex - 1, 0) % adapter.getChapters().size();
                        if (downloadBean == null) {
                            KwTsApi.getTsDownloader().download(currentBook, currentChapter, () -> notifyDownloadStarted(current));
                        } else {
                            ToastUtils.showToast("该章节已经下载");
                        }
                    }
                }
            }

            // Both spinners are stopped, whichever direction triggered the load.
            refreshLayout.stopLoadMore(true);
            refreshLayout.stopRefresh(true);
            // The counter for the direction just loaded moves on, so the next load-more or refresh
            // asks for the page after or before it.
            if (local) {
                pageIndex++;
            } else {
                chapterIndex--;
            }
            // Stops load-more after the last page. For example, with a total of 120 and page 2
            // just loaded, pageIndex becomes 3 and 3 * 50 = 150 >= 120.
            if (local && pageIndex * pageSize >= chapterListInfo.getTotal()) {
                refreshLayout.setLoadEnable(false);
            }
            updatePayLabel();
        }


    }


    /**
     * Builds one label per page of pageSize chapters from currentBook.mCount. For example, 101
     * chapters with size 50 give "1-50", "51-100" and "101", because a one-chapter page shows a
     * single number; a count of 0 gives no labels.
     */
    private List<String> buildChapterRanges(int pageSize) {

        List<String> items = new ArrayList<>();
        // The remainder makes a partial last page, and that page's end is start + remainder
        // instead of start + pageSize.
        int remainder = currentBook.mCount % pageSize;
        int pageCount;
        if (remainder == 0) {
            pageCount = currentBook.mCount / pageSize;
        } else {
            pageCount = currentBook.mCount / pageSize + 1;
        }

        // start is the first chapter number counting from 1, and end is one past the last, which
        // is why end - 1 is printed.
        for (int i = 1; i <= pageCount; i++) {
            int start = (i - 1) * pageSize + 1;
            int end = i == pageCount && remainder > 0 ? start + remainder : start + pageSize;
            items.add(start == end - 1 ? ("" + start) : (start + "-" + (end - 1)));
        }
        return items;
    }


    /**
     * Looks up a page in the cache for the current sort order; it returns null when that page has
     * not been loaded for this order since the last reloadAll.
     */
    private ChapterListInfo getCachedChapterList(int index) {
        Map<String, ChapterListInfo> chapterInfoMap = sortType == ChapterListParam.SORT_TYPE_INDEX ? positiveChapterCache : reverseChapterCache;
        return chapterInfoMap.get(index + "");
    }

    private void notifyDownloadStarted(int position) {
        adapter.notifyItemChanged(position);
        ToastUtils.showToast("开始下载");
    }


    /**
     * Refreshes everything that depends on the user or a payment: subscription, cached pages,
     * charge state of the rows already shown, and the charge info.
     */
    private void reloadAll() {
        refreshSubscribeState();
        positiveChapterCache.clear();
        reverseChapterCache.clear();
        checkChargeAndRefresh(currentBook, adapter.getChapters());
        fetchChargeInfo(false);

    }

    /**
     * Queries the subscription state; -2 is shown as a network error, 1 as not subscribed and 2 as
     * subscribed, and any other value leaves the button text as it is.
     */
    private void refreshSubscribeState() {
        final long bookId = currentBook.mBookId;
        KwTsApi.getSubscribeMgr().isSubscribed(bookId, new ISubscribeMgr.OnIsSubscribeCallBack() {
            @Override
            public void callback(int currentState) {
                if (currentState == -2) {
                    ToastUtils.showSpecialToast(R.string.network_error_tip);
                } else if (currentState == 1) {
                    LogMgr.e("novelTag", "立即订阅");
                    subscribeView.setText("立即订阅");
                } else if (currentState == 2) {
                    LogMgr.e("novelTag", "已订阅");
                    subscribeView.setText("已订阅");
                }
            }
        });


    }

    /**
     * Only sets the field and the order labels; the callers reset the page counters and load the
     * chapters themselves.
     */
    public void setSortOrder(int order) {
        this.sortType = order;
        if (sortType == ChapterListParam.SORT_TYPE_INDEX) {
            orderView.setText("正序");
            orderIconView.setText(R.string.play_order_zheng);
        } else {
            orderView.setText("倒序");
            orderIconView.setText(R.string.play_order_fan);
        }
    }

    /**
     * Removes the five observers added in onViewCreated and cancels any request this page started,
     * so late callbacks do not reach the destroyed page.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消数据变化的监听
        MessageManager.getInstance().removeObserver(MessageID.OBSERVER_USERINFO, userInfoObserver);
        // The same observer instances must be passed here as were added, or the manager keeps
        // calling into this fragment.
        MessageManager.getInstance().removeObserver(MessageID.OBSERVER_TS_DOWNLOAD, downloadObserver);
        MessageManager.getInstance().removeObserver(MessageID.OBSERVER_SUBSCRIBE, subscribeObserver);
        MessageManager.getInstance().removeObserver(MessageID.OBSERVER_PAYSUCCESS, payObserver);
        MessageManager.getInstance().removeObserver(MessageID.OBSERVER_TINGSHUCONTROL, playControlObserver);
        // Each request field holds only the latest request of its kind, and stays null if that
        // kind was never started.
        if (bookInfoRequest != null) {
            bookInfoRequest.cancel();
        }
        if (chapterListRequest != null) {
            chapterListRequest.cancel();
        }
        if (bookIdsRequest != null) {
            bookIdsRequest.cancel();
        }
        if (payInfoRequest != null) {
            payInfoRequest.cancel();
        }
        if (chargeInfoRequest != null) {
            chargeInfoRequest.cancel();
        }
    }


    /**
     * Runs a charge query on the given chapters without enabling the charge bean, and redraws the
     * list on load, execute or error so the pay marks match the new user state.
     */
    public void checkChargeAndRefresh(BookBean book, List<ChapterBean> chapterss) {

        ChargeUtil.chargeForQueryDownload(new AbstractChargeBean(book, chapterss) {

            @Override
            public void onChaptersLoaded(List<ChapterBean> chapters) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChaptersUpdated(List<ChapterBean> chapters) {

            }

            @Override
            public void execute() {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(PlayDelegate.ErrorCode error) {
                adapter.notifyDataSetChanged();
            }
        }, false);
    }


    /**
     * Gets the book ids first (once, then cached) and then goes on to showPayDialog, so the
     * download dialog always has both parts.
     */
    private void requestBookIdsThenShowPay() {
        if (currentBook == null) {
            return;
        }

        // With bookIdsInfo already cached, no request is made and the chain goes on at once.
        if (bookIdsInfo == null) {
            BookInfoParam bookInfoParam = new BookInfoParam();
            bookInfoParam.setId(currentBook.mBookId + "");
            bookIdsRequest = KwTsApi.fetchBookIds(bookInfoParam, new KwTsApi.OnFetchCallback<BookIdsInfo>() {

                @Override
                public void onFetched(ResultInfo resultInfo, @Nullable BookIdsInfo data) {

                    if (resultInfo.code != 1000) {
                        ToastUtils.showToast("数据加载失败，请重试");
                    } else {
                        bookIdsInfo = data;
                        showPayDialog();
                    }

                }
            }, null);
        } else {
            showPayDialog();
        }
    }

    /**
     * Fetches the pay info when it is missing; otherwise it opens the download dialog with the
     * cache for the current sort order.
     */
    private void showPayDialog() {
        if (currentBook == null) {
            return;
        }

        if (payInfo == null) {
            BookInfoParam bookInfoParam = new BookInfoParam();
            bookInfoParam.setId(currentBook.mBookId + "");
            payInfoRequest = KwTsApi.fetchBookPayInfo(bookInfoParam, (resultInfo, bookPayInfo) -> onPayInfoFetched(resultInfo, bookPayInfo), null);
        } else {
            Map<String, ChapterListInfo> chapterInfoMap = sortType == ChapterListParam.SORT_TYPE_INDEX ? positiveChapterCache : reverseChapterCache;
            DialogUtils.showDownloadDialog(chapterInfoMap, payInfo, bookIdsInfo, currentBook, chargeInfo);
        }
    }

    /**
     * Hides the loading state shown by the batch download click, then opens the dialog on success
     * or shows a toast for the listed failure codes.
     */
    private void onPayInfoFetched(ResultInfo result, BookPayInfo payInfo) {
        stateUtils.hideState();
        // Codes other than 1000 and the four listed only hide the loading state, with no message.
        switch (result.code) {
            case 1000:
                this.payInfo = payInfo;
                Map<String, ChapterListInfo> chapterInfoMap = sortType == ChapterListParam.SORT_TYPE_INDEX ? positiveChapterCache : reverseChapterCache;
                DialogUtils.showDownloadDialog(chapterInfoMap, payInfo, bookIdsInfo, currentBook, chargeInfo);
                break;
            case 1001:
            case 1002:
            case 1004:
            case 9999:
                ToastUtils.showToast("数据加载失败，请重试");
                break;

        }
    }

    /**
     * Sets the buy button only for books whose chargeInfo.payType is 1; for other pay types its
     * visibility is left as it is.
     */
    private void updatePayLabel() {
        if (chargeInfo != null && chargeInfo.payType == 1) {
            // By Java precedence this reads as (the first chapter of the current page has mPayType
            // 2) or (the user is VIP and the book is VIP), and either case hides the button.
            if ((chapterListInfo != null) && (chapterListInfo.getChapterBeans() != null) && (chapterListInfo
                    .getChapterBeans()
                    .size() > 0) && (chapterListInfo.getChapterBeans().get(0).mPayType == 2) || KwTsApi.getTsVipInfo()
                    .isVip() && chargeInfo.isVIP) {
                buyView.setVisibility(View.GONE);
            } else {
                buyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the forward page at pageIndex when local is true, or the earlier page at chapterIndex
     * when it is false, from the cache if it is there, else from the network.
     */
    public void loadChapters(boolean clear, boolean local) {

        // The first page or a clearing load hides the list behind the loading state; showChapters
        // makes the list visible again.
        if (pageIndex == 0 || clear) {

            showLoading();
            refreshLayout.setVisibility(View.GONE);
        }

        // Cache hits skip the network and the charge check, and go straight to showChapters.
        ChapterListInfo cachedChapterList = getCachedChapterList(local ? pageIndex : chapterIndex);
        // The request carries the page number, the page size, the sort order and the offline flag,
        // so the cached pages for each order stay separate.
        if (cachedChapterList == null) {
            HttpParam.ChapterListBuilder chapterListBuilder = new HttpParam.ChapterListBuilder().setBookId("" + currentBook.mBookId).setSortByType(sortType);
            chapterListRequest = KwTsApi.fetchChapterList(chapterListBuilder.setPageNum(local ? pageIndex : chapterIndex).setPageSize(pageSize).setOffline(offlineLine).build(), (result, chapterListInfo) -> onChapterListFetched(clear, local, result, chapterListInfo), null);
        } else {
            orderLayout.setClickable(true);
            chapterListInfo = cachedChapterList;
            showChapters(clear, local);
        }
    }


    /**
     * Runs a fetched page through a disabled charge query; when the chapters are loaded, the page
     * is cached under its page number and drawn.
     */
    public void loadChapterPage(final ChapterListInfo chapterListInfo, final boolean clear, final boolean local) {

        // The charge bean works on the page's own chapter list, so the charge state it sets stays
        // in the list that is cached and shown.
        AbstractChargeBean chapterBean = new AbstractChargeBean(currentBook, chapterListInfo.getChapterBeans()) {

            @Override
            public void onChaptersLoaded(List<ChapterBean> list) {
                Map<String, ChapterListInfo> chapterInfoMap = sortType == ChapterListParam.SORT_TYPE_INDEX ? positiveChapterCache : reverseChapterCache;
                // The cache key is the page number the load was asked for, read before
                // showChapters moves the counters, so a later cache hit for the same number
                // returns this page.
                chapterInfoMap.put((local ? pageIndex : chapterIndex) + "", chapterListInfo);
                NovelDetailFragment.this.chapterListInfo = chapterListInfo;
                showChapters(clear, local);
            }

            @Override
            public void onChaptersUpdated(List<ChapterBean> list) {

            }

            @Override
            public void execute() {
                // The execute callback is handled as a failure: on the first page it goes to the
                // error state with code 10054, and otherwise the matching spinner stops with a
                // retry message.
                if (pageIndex == 0) {

                    handleLoadError(10054);

                } else if (refreshLayout != null) {
                    String text = "加载失败，请重试";
                    if (local) {
                        refreshLayout.stopLoadMore(text);
                    } else {
                        refreshLayout.stopRefresh(text);
                    }

                }

            }

            @Override
            public void onError(PlayDelegate.ErrorCode error) {

            }


        };
        chapterBean.setEnabled(false);

        ChargeUtil.chargeForQueryDownload(chapterBean, false);

    }


    /**
     * Re-enables the order button, then either passes a page with a total above zero on to
     * loadChapterPage, or reports an error.
     */
    private void onChapterListFetched(boolean clear, boolean local, ResultInfo result, ChapterListInfo chapterListInfo) {

        orderLayout.setClickable(true);
        int code;
        if (result.code == 1000) {
            // Each successful list response decrements the counter, including later pages;
            // showChapters only checks whether it is still above zero.
            pendingRequests--;

            // The page is copied into a fresh info object with the total and the chapter list, and
            // this copy is the object that is cached and shown.
            if (chapterListInfo != null && chapterListInfo.getTotal() > 0) {
                ChapterListInfo temp = new ChapterListInfo();
                temp.setTotal(chapterListInfo.getTotal());
                temp.setChapterBeans(chapterListInfo.getChapterBeans());

                loadChapterPage(temp, clear, local);
                return;
            } else {
                code = 1002;
            }
        } else {
            // Past the first page a failure only stops the spinner for the load's direction with a
            // retry message, and the rows already loaded stay visible.
            if (pageIndex != 0) {
                if (refreshLayout != null) {
                    if (local) {
                        refreshLayout.stopLoadMore("加载失败，请重试");
                        return;
                    }
                    refreshLayout.stopRefresh("加载失败，请重试");
                }
                return;
            }
            code = result.code;
        }
        handleLoadError(code);
    }


    /**
     * 滚动到当前播放的那一项
     */
    private void scrollToPlaying() {
        // A negative playing index means there is nothing to scroll to, so the list is only
        // redrawn.
        int currentPlayIndex = KwTsApi.getPlayHelper().getPlayingIndex();
        if (currentPlayIndex < 0 || playlistView == null) {
            adapter.notifyDataSetChanged();
            return;
        }
        RecyclerView.LayoutManager layoutManager = playlistView.getLayoutManager();
        int lastCompletelyIndex = this.layoutManager.findLastCompletelyVisibleItemPosition();
        // When no row is fully visible yet (-1) and the playing row lies further down, the scroll
        // target is three rows earlier; for example, playing index 10 scrolls to 7, and otherwise
        // it scrolls to the playing row itself.
        layoutManager.scrollToPosition(lastCompletelyIndex < currentPlayIndex && lastCompletelyIndex == -1 ? currentPlayIndex - 3 : currentPlayIndex);

    }


}
