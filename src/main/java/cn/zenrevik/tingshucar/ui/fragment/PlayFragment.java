/*
 * Runs the now-playing screen. It binds views for a vertical or horizontal layout, attaches a
 * NowPlayPresenter with a NowPlayModel, and implements the view contract through which the
 * presenter pushes book details, progress, chapter pages, subscription text and download labels.
 * User input goes through one onClick switch and through the seek bar, list and refresh listeners,
 * each forwarding to the presenter or to KwTsApi's play helper. The play/pause button and loading
 * spinner follow the isLoading flag of a PlayController shared with MainActivity when one exists.
 * In the vertical layout a chapter panel slides in and out, tracked by listVisible.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.App;
import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.base.util.loadview.LoadView;
import cn.zenrevik.base.view.CommonRefreshLayout;
import cn.zenrevik.base.view.CommonScrollBar;
import cn.zenrevik.base.view.seekbar.IndicatorSeekBar;
import cn.zenrevik.base.view.seekbar.OnSeekChangeListener;
import cn.zenrevik.base.view.seekbar.SeekParams;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.ColorUtil;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.PlayController;
import cn.zenrevik.tingshucar.ui.adapter.PlayListAdapter;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;
import cn.zenrevik.tingshucar.ui.mvp.contract.NowPlayContract;
import cn.zenrevik.tingshucar.ui.mvp.model.NowPlayModel;
import cn.zenrevik.tingshucar.ui.mvp.presenter.NowPlayPresenter;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChargeInfo;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import java.util.Collection;
import java.util.List;

public class PlayFragment extends BaseKuwoFragment implements View.OnClickListener, FullScreenFragmentInterface, NowPlayContract.IView {

    /**
     * Set in initPresenter after the views are bound, and detached in onDestroy.
     */
    private NowPlayContract.IPresenter<NowPlayContract.IModel, NowPlayContract.IView> presenter;
    private RecyclerView playListView;

    private TextView titleText, bookNameText, downloadButton, speedText, updatedChapterText, subscribeText, playSetButton, buyText;
    private ImageView bookCover, nextButton, playPauseButton, prevButton, playListButton;
    private View backButton, playListFrame, closeListButton;
    /**
     * True from togglePlayList(true) until togglePlayList(false); while set, the back button and
     * taps on the root view close the panel.
     */
    private boolean listVisible = false;
    private IndicatorSeekBar progressBar;
    private PlayListAdapter playListAdapter;
    protected CommonRefreshLayout refreshLayout;
    /**
     * Restored from the "key_source" bundle entry and saved back under the same key; stays null
     * when no bundle is found, and is handed to the presenter on list clicks and on the
     * subscribe_tv click.
     */
    private PlaySourceType sourceType = null;
    private AnimationDrawable loadingAnimation;
    private LoadView loadingView;
    private PlayController playController;

    /**
     * Only vertical layouts get the chapter panel, its open and close controls and a click
     * listener on the root view, so elsewhere playListFrame, playListButton and closeListButton
     * stay null and nothing can open the panel.
     */
    private void initViews(View view) {
        if (DeviceUtils.isVertical()) {
            view.setOnClickListener(this);
            // The panel lives in the activity's layout, not in this fragment's view, so it is
            // looked up through getActivity().
            playListFrame = getActivity().findViewById(R.id.play_list_framelayout);
            closeListButton = (TextView) view.findViewById(R.id.close_list);
            closeListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayList(false);
                }
            });
            // Starts hidden; showing the panel switches it to VISIBLE when the slide animation
            // starts.
            playListFrame.setVisibility(View.GONE);

            playListButton = (ImageView) view.findViewById(R.id.play_list_iv);
            playListButton.setOnClickListener(this);
        }

        downloadButton = (TextView) view.findViewById(R.id.play_download_tv);
        speedText = (TextView) view.findViewById(R.id.play_times_speed_tv);
        // refresh writes the speed label, so it must run after speedText is bound.
        refresh();
        playSetButton = (TextView) view.findViewById(R.id.play_set);
        downloadButton.setOnClickListener(this);
        speedText.setOnClickListener(this);
        playSetButton.setOnClickListener(this);

        refreshLayout = (CommonRefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.enableRefresh();
        refreshLayout.enableLoadMore();

        if (DeviceUtils.isVertical()) {
            refreshLayout.bindScrollBar((CommonScrollBar) view.findViewById(R.id.scrollBar));
        }

        nextButton = (ImageView) view.findViewById(R.id.play_next_iv);
        playPauseButton = (ImageView) view.findViewById(R.id.iv_play_pause);
        prevButton = (ImageView) view.findViewById(R.id.play_pre_iv);
        nextButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);

        backButton = view.findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        titleText = (TextView) view.findViewById(R.id.tv_title_name);

        bookCover = (ImageView) view.findViewById(R.id.book_bg_iv);
        bookNameText = (TextView) view.findViewById(R.id.book_name_tv);
        updatedChapterText = (TextView) view.findViewById(R.id.updated_chapter_info_tv);

        subscribeText = (TextView) view.findViewById(R.id.subscribe_tv);
        buyText = (TextView) view.findViewById(R.id.buy_tv);
        subscribeText.setOnClickListener(this);
        buyText.setOnClickListener(this);

        loadingView = (LoadView) view.findViewById(R.id.lv_loading);

        // Only an AnimationDrawable is tinted and later started and stopped; otherwise
        // loadingAnimation stays null and updatePlayState shows the loading view without hiding
        // the play/pause button.
        if (loadingView != null && loadingView.getDrawable() != null && loadingView.getDrawable() instanceof AnimationDrawable) {
            loadingAnimation = (AnimationDrawable) loadingView.getDrawable();
            if (loadingAnimation != null) {
                // Reads the tint through MainActivity's instance, which must exist when the views
                // are built.
                int resultColor = MainActivity.getInstance().getResources().getColor(R.color.player_buffer_amin_color);
                ColorUtil.getInstance().applyColorFilter(loadingAnimation, resultColor);
            }
        }

        progressBar = (IndicatorSeekBar) view.findViewById(R.id.seekbar_play_progress);
        progressBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
            }

            // Runs once when a drag begins; the seek itself waits for the release handled below.
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                presenter.playPrevious();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // When the helper reports INIT, releasing restarts play of its current book,
                // chapter list and index at the chosen position instead of calling seekTo;
                // presenter.purchase() follows in both cases.
                if (PlayProxy.Status.INIT == KwTsApi.getPlayHelper().getStatus()) {
                    KwTsApi.getPlayHelper().play(KwTsApi.getPlayHelper().getCurrentBook(), KwTsApi.getPlayHelper().getChapterList(), KwTsApi.getPlayHelper().getCurrentIndex(), seekBar.getProgress());
                } else {
                    KwTsApi.getPlayHelper().seekTo(seekBar.getProgress());
                }
                presenter.purchase();
            }
        });

        playListView = (RecyclerView) view.findViewById(R.id.play_list_rv);
        playListView.setLayoutManager(new LinearLayoutManager(App.getInstance()));

        DividerItemDecoration decoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = getResources().getDrawable(R.drawable.play_list_item_divider);
        decoration.setDrawable(drawable);
        playListView.addItemDecoration(decoration);
        // Starts with no data; showChapters and showChargeChapters fill it later.
        playListAdapter = new PlayListAdapter(null);
        playListView.setAdapter(playListAdapter);
        playListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (presenter != null) {
                    presenter.onItemClick(position, sourceType);
                }
            }
        });

        // Pull-down passes false and pull-up passes true to toggleSubscribe; showChapters stops
        // both indicators in each of its branches.
        refreshLayout.setOnRefreshListener(new CommonRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (presenter != null) {
                    presenter.toggleSubscribe(false);
                }
            }

            @Override
            public void onLoadMore() {
                if (presenter != null) {
                    presenter.toggleSubscribe(true);
                }
            }
        });
    }

    /**
     * true slides the panel up to translationY 0 over 300 ms, making it VISIBLE as the animation
     * starts; false slides it down by its own height without hiding it. listVisible changes before
     * the animation runs, so a quick second tap already sees the new value.
     */
    private void togglePlayList(boolean animated) {
        listVisible = animated;
        (animated ? playListFrame.animate()
                .translationY(0.0F)
                .setDuration(300L)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        playListFrame.setVisibility(View.VISIBLE);
                    }
                }) : playListFrame.animate().translationY(playListFrame.getHeight())
                .setDuration(300L)
                .setInterpolator(new AccelerateDecelerateInterpolator()))
                .start();
    }

    private void initPresenter() {
        presenter = new NowPlayPresenter();
        // The presenter is attached only after initViews, so every view field it can reach through
        // this IView is already bound; playNext is called once attached.
        presenter.attach(new NowPlayModel(), this);
        presenter.playNext();
    }

    private void scrollToCurrentChapter() {
        // Uses the helper's current chapter index as the adapter position, which assumes the list
        // holds chapters in helper order from index 0.
        playListView.scrollToPosition(KwTsApi.getPlayHelper().getCurrentIndex());
    }

    /**
     * While loading, the spinner shows and, if an animation exists, the button hides and the
     * animation starts. Otherwise the button reappears with control_btn_play while the helper is
     * PLAYING and control_btn_pause in any other status, and the animation stops. Nothing happens
     * if either view is null.
     */
    public void updatePlayState() {
        boolean finalIsLoading = playController.isLoading;
        if (loadingView != null && playPauseButton != null) {
            if (finalIsLoading) {
                loadingView.setVisibility(View.VISIBLE);
                if (loadingAnimation != null) {
                    playPauseButton.setVisibility(View.GONE);
                    loadingAnimation.start();
                }
            } else {
                playPauseButton.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                if (KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PLAYING) {
                    playPauseButton.setImageResource(R.drawable.control_btn_play);
                } else {
                    playPauseButton.setImageResource(R.drawable.control_btn_pause);
                }
                if (loadingAnimation != null) {
                    loadingAnimation.stop();
                }
            }
        }
    }

    @Override
    public void updateProgress(int current, int max, int buffer) {
        progressBar.setMax(max);
        progressBar.setProgress(current);
        progressBar.setSecondaryProgress(buffer);
        boolean finalIsLoading = playController.isLoading;
        updatePlayState();
    }

    @Override
    public void showBookInfo(BookBean book, ChapterBean chapter) {
        // A missing book or chapter leaves the screen unchanged; the presenter must also be
        // attached for anything to be drawn.
        if (book == null || chapter == null) {
            return;
        }

        if (presenter != null) {
            bookNameText.setText(book.mName == null ? "未知" : book.mName);
            KwRequestOptions options = KwRequestOptions.withRoundedCorners(new RoundedCorners(10)).setSize(200);
            GlideUtils.with(App.getInstance()).load(book.mImgUrl).apply(options).into(bookCover);
            titleText.setText(chapter.mName == null ? "未知" : chapter.mName);
            // The buy text is visible only when the device is connected and the presenter reports
            // the chapter as not playable.
            buyText.setVisibility(presenter.canPlayChapter(chapter) || !NetworkStateUtil.isConnected() ? View.GONE : View.VISIBLE);
            updatePlayState();
            // Progress values come from the play helper, not from the chapter passed in.
            progressBar.setMax(KwTsApi.getPlayHelper().getDuration());
            progressBar.setProgress(KwTsApi.getPlayHelper().getProgress());
            progressBar.setSecondaryProgress(KwTsApi.getPlayHelper().getCacheProgress());
            showCurrentChapter(chapter);
        }
    }

    @Override
    public void showLatestChapter(ChapterBean chapterBean) {
        if (chapterBean != null) {
            // For mIndex 12 and mName "Finale" the label reads 更新至第12集Finale.
            String chapterInfo = "更新至第" + chapterBean.mIndex + "集" + chapterBean.mName;
            updatedChapterText.setText(chapterInfo);
        }
    }

    @Override
    public void showChapters(List<ChapterBean> chapterBeanList, boolean goNextPage, int currentPage, int errorCode) {
        // Only code 1000 counts as success. A positive currentPage replaces the list and stops
        // both indicators normally, 0 or less ends them with the no-more-data message, and any
        // other code ends them with the network message. When goNextPage is false the list scrolls
        // so item currentPage sits at the top.
        if (errorCode == 1000) {
            if (currentPage > 0) {
                refreshLayout.stopRefresh(true);
                refreshLayout.stopLoadMore(true);
                playListAdapter.setNewData(chapterBeanList);
                if (!goNextPage) {
                    ((LinearLayoutManager) playListView.getLayoutManager()).scrollToPositionWithOffset(currentPage, 0);
                }
            } else {
                refreshLayout.stopRefresh("没有更多数据");
                refreshLayout.stopLoadMore("没有更多数据");
            }
        } else {
            refreshLayout.stopRefresh("网络异常");
            refreshLayout.stopLoadMore("网络异常");
        }
    }

    @Override
    public void showChargeChapters(List<ChapterBean> chapterBeanList, boolean isRefresh, ChargeInfo chargeInfo) {
        // A refresh replaces the list together with its charge info, otherwise the page is
        // appended; either way the list then scrolls to the playing chapter.
        if (isRefresh) {
            playListAdapter.setChapters(chapterBeanList, chargeInfo);
        } else {
            playListAdapter.addData(chapterBeanList);
        }
        scrollToCurrentChapter();
    }

    /**
     * isPlaying is not read: the button follows playController and the helper's status, and every
     * row is rebound.
     */
    @Override
    public void setPlaying(boolean isPlaying) {
        boolean finalIsSubscribed = playController.isLoading;
        updatePlayState();
        playListAdapter.notifyDataSetChanged();
    }

    @Override
    public void showCurrentChapter(ChapterBean chapterBean) {
        // A chapter with no download record shows the plain icon or the pay icon, depending on
        // whether the presenter says it can be played. With a record, COMPLETED shows the finished
        // icon and any other status the downloading icon.
        if (chapterBean != null) {
            int downloadText;
            // Download records are keyed by the chapter's mRid.
            DownloadBean downloadBean = KwTsApi.getTsDownloader().getDownloadBean(chapterBean.mRid);
            if (downloadBean == null) {
                if (presenter.canPlayChapter(chapterBean)) {
                    downloadText = R.string.play_download_icon;
                } else {
                    downloadText = R.string.play_download_icon_pay;
                }
            } else {
                if (downloadBean.status == DownloadState.COMPLETED) {
                    downloadText = R.string.play_download_icon_finish;
                } else {
                    downloadText = R.string.play_downloading_icon;
                }
            }
            downloadButton.setText(downloadText);
        }
    }

    @Override
    public void setSubscribed(boolean isSubscribed) {
        String subscribeStr;
        if (isSubscribed) {
            subscribeStr = "已订阅";
        } else {
            subscribeStr = "立即订阅";
        }
        subscribeText.setText(subscribeStr);
    }

    @Override
    public void selectChapter(int duration) {
        // Only the seek bar's maximum changes; progress is left as it is.
        progressBar.setMax(duration);
    }

    @Override
    public void showEmpty() {
        // Rebinds all rows and returns the list to the playing chapter.
        playListAdapter.notifyDataSetChanged();
        scrollToCurrentChapter();
    }

    @Override
    public void refresh() {
        // Exactly 1.0 shows the generic label 倍速 and any other speed shows its number, so 1.5
        // reads "1.5"; both cases are logged under the sblbs tag.
        Float curSpeed = KwTsApi.getPlayHelper().getSpeed();
        if (curSpeed == 1.0f) {
            Log.e("sblbs", "倍速为1");
            speedText.setText("倍速");
        } else {
            speedText.setText(String.valueOf(curSpeed));
            Log.e("sblbs", String.valueOf(curSpeed));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Calls presenter.refreshData() first, then queues updatePlayState on
            // MessageManager.asyncRun rather than redrawing straight away.
            case R.id.iv_play_pause:
                if (presenter != null) {
                    presenter.refreshData();
                }
                MessageManager.getInstance().asyncRun(100, new MessageManager.Runner() {
                    @Override
                    public void call() {
                        updatePlayState();
                    }
                });
                break;
            case R.id.iv_back:
                // In the vertical layout an open panel is closed first; only otherwise does back
                // pop this fragment.
                if (DeviceUtils.isVertical() && listVisible) {
                    togglePlayList(false);
                } else {
                    KwFragmentController.getInstance().popFragment();
                }
                break;
            case R.id.play_next_iv:
                if (presenter != null) {
                    // The play log records the current chapter and progress before the presenter
                    // call runs.
                    ServiceLogUtils.logPlay(KwTsApi.getPlayHelper().getCurrentChapter(), KwTsApi.getPlayHelper().getProgress(), null);
                    presenter.subscribe();
                }
                break;
            case R.id.play_pre_iv:
                if (presenter != null) {
                    // Same log as the next button, taken before loadLatestChapter.
                    ServiceLogUtils.logPlay(KwTsApi.getPlayHelper().getCurrentChapter(), KwTsApi.getPlayHelper().getProgress(), null);
                    presenter.loadLatestChapter();
                }
                break;
            case R.id.play_download_tv:
                if (presenter != null) {
                    presenter.loadBookInfo();
                }
                break;
            case R.id.play_times_speed_tv:
                // Once a speed is picked in the dialog, refresh redraws the speed label.
                DialogUtils.showSpeedDialog(MainActivity.getInstance(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refresh();

                    }
                });
                break;
            case R.id.play_set:
                // Does nothing without a current book in the player.
                BookBean currentBook = KwTsApi.getPlayHelper().getCurrentBook();
                if (currentBook != null) {
                    DialogUtils.showPlaySetDialog(MainActivity.getInstance(), currentBook.mBookId, KwTsApi.getPlayHelper().getDuration());
                }
                break;
            case R.id.buy_tv:
                // Without charge info yet, a loading toast is shown; otherwise the web payment
                // page opens for the current chapter's book id and rid with the VIP flag.
                ChargeInfo chargeInfo = presenter.getChargeInfo();
                if (chargeInfo != null) {
                    JumpUtils.openWebPayWithParams(getContext(), KwTsApi.getPlayHelper().getCurrentChapter().mBookId, KwTsApi.getPlayHelper().getCurrentChapter().mRid, chargeInfo.isVIP);
                } else {
                    ToastUtils.showSpecialToast(R.string.loading_toast);
                }
                break;
            case R.id.play_list_iv:
                List<ChapterBean> list = KwTsApi.getPlayHelper().getChapterList();
                // The panel opens only when the helper holds a non-empty chapter list; a null list
                // shows the same toast as an empty one.
                if (list != null && list.size() != 0) {
                    togglePlayList(true);
                } else {
                    ToastUtils.showSpecialToast(R.string.no_book_play);
                }
                break;
            case R.id.close_list:
                togglePlayList(false);
                break;
            case R.id.subscribe_tv:
                // The offline toast is only a warning; presenter.playFrom still runs.
                if (!NetworkStateUtil.isConnected()) {
                    ToastUtils.showSpecialToast(R.string.network_error_tip);
                }
                if (presenter != null) {
                    presenter.playFrom(sourceType);
                }
                break;
            default:
                // Reached by taps on the root view in the vertical layout, which close an open
                // panel.
                if (listVisible) {
                    togglePlayList(false);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout resource is set before super.onCreateView runs, so the base call sees the
        // orientation-specific layout.
        setLayoutRes(DeviceUtils.isVertical() ? R.layout.fragment_play_now_vertical : R.layout.fragment_play_now);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        playListAdapter.stopAnimation();
        if (presenter != null) {
            presenter.detach();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onViewCreated reads back.
        outState.putSerializable("key_source", sourceType);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bundle may be null, which leaves sourceType null.
        Bundle bundle = resolveArgs(savedInstanceState);
        if (bundle != null) {
            sourceType = (PlaySourceType) bundle.getSerializable("key_source");
        }

        // Uses MainActivity's controller when both exist so the loading flag is shared; otherwise
        // a new PlayController is created, whose flag nothing in this class sets.
        playController = MainActivity.getInstance() != null && MainActivity.getInstance().playController != null ? MainActivity.getInstance().playController : new PlayController();

        // playController is set before this because updatePlayState reads it, and views are bound
        // before the presenter is attached.
        initViews(view);
        initPresenter();
    }
}
