/*
 * Shows VIP recommendations, requested with setVip(1), in the same one-column or two-row grid as
 * the recommend page, but loads them lazily: the first onPageShow without data calls loadVipData,
 * and onViewCreated does not. pageShown tracks visibility, so a reply that arrives after the page
 * is hidden still fills the adapter but skips exposure logging. reportExposure sets startTime,
 * tagName and pageSource for reportPageLeave, which logs only once data has loaded.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.OnlineRecommendAdapter;
import cn.zenrevik.tingshucar.ui.decoration.GridOneSpanItemDecoration;
import cn.zenrevik.tingshucar.ui.decoration.RecommendItemDecoration;
import cn.zenrevik.tingshucar.ui.listener.OnRecyclerViewScrollListener;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.RecommendInfo;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.utils.toast.KwToast;

import java.util.List;

public class MainVipFragment extends BaseOnlineFragment {
    protected RecyclerView recyclerView;
    private SeekBar scrollBar;
    private GridLayoutManager layoutManager;
    private OnRecyclerViewScrollListener scrollListener;

    private OnlineRecommendAdapter recommendAdapter;
    private int itemCount = 0;
    PlaySourceType playSource = null;
    private boolean dataLoaded = false;
    /**
     * Set on show and cleared on hide; the fetch callback reads it to decide whether to report
     * exposure.
     */
    private boolean pageShown = false;
    private boolean skipVisibleLog; // 为 true 时跳过一次可见条目曝光日志
    protected long startTime;
    protected String tagName = null;

    public MainVipFragment() {
        setContentLayoutRes(R.layout.layout_content);
    }

    /**
     * Same one-span window as the recommend page: with start 0, halfPosition 1 and spanCount 2,
     * 1-0 is not above 2, so end is 0+2-1=1 and items 0 and 1 are logged, clamped to the last
     * adapter index.
     */
    protected void reportExposure(boolean isDataLoaded) {
        if (!isDataLoaded) return;
        recommendAdapter.setLogEnabled(true);
        recommendAdapter.setPlaySource(PlaySourceType.VIP);
        tagName = PlaySourceType.VIP.getLabel();
        // Uses the VIP constant directly, not the playSource field.
        pageSource = JumpUtils.toSourceString(PlaySourceType.VIP);
        ServiceLogUtils.logBuryOperation(pageSource);
        if (!skipVisibleLog && scrollListener != null) {
            int start = scrollListener.getFirstVisiblePosition();
            int halfPosition = recommendAdapter.getHalfShowPosition();
            int spanCount = OnlineRecommendAdapter.getSpanCount();
            int end;
            if (halfPosition - start > spanCount) {
                start = halfPosition + 1 - spanCount;
                end = halfPosition;
            } else {
                end = start + spanCount - 1;
                if (end >= recommendAdapter.getItemCount()) {
                    end = recommendAdapter.getItemCount() - 1;
                }
            }
            for (int i = start; i <= end; i++) {
                RecommendInfo info = recommendAdapter.getItem(i);
                ServiceLogUtils.logListExposure(pageSource, i, info.id, info.name);
            }
        }
        skipVisibleLog = false;
        ServiceLogUtils.saveCurrentPage(pageSource);
        startTime = SystemClock.elapsedRealtime();
        ServiceLogUtils.savePageShowTime(startTime);
    }

    /**
     * reportExposure is a no-op until data exists, so the first show only starts the load; each
     * show while dataLoaded is still false, including after a failed load, sends another request.
     */
    @Override
    public void onPageShow() {
        pageShown = true;
        reportExposure(dataLoaded);
        if (!dataLoaded) {
            loadVipData();
        }
    }

    /**
     * pageShown is cleared first so a later reply does not log exposure; the page-leave log runs
     * outside the try and so still runs if the adapter calls throw.
     */
    @Override
    public void onPageHide() {
        pageShown = false;
        try {
            recommendAdapter.setLogEnabled(false);
            recommendAdapter.clearHalfShowListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportPageLeave();
    }

    /**
     * Same request as the recommend page plus the VIP flag; the loading state is shown after the
     * request is issued.
     */
    protected void loadVipData() {
        KwTsApi.fetchCarRecommend(new HttpParam.CarRecommendBuilder()
                        .setNotrace("0")
                        .setPageNum(0)
                        .setPageSize(100)
                        .setVip(1)
                        .build(),
                new KwTsApi.OnFetchCallback<List<RecommendInfo>>() {
                    @Override
                    public void onFetched(ResultInfo resultInfo, @Nullable List<RecommendInfo> recommendInfos) {
                        // Non-1000 codes go to handleLoadError and leave dataLoaded false, so the
                        // next show retries.
                        if (resultInfo.code != 1000) {
                            handleLoadError(resultInfo.code);
                        } else {
                            hideState();
                            if (recommendInfos != null) {
                                itemCount = recommendInfos.size();
                                recommendAdapter.addRecommends(recommendInfos);
                                dataLoaded = true;
                                // Exposure is logged here only if the page is still visible;
                                // otherwise the next onPageShow reports it.
                                if (pageShown) {
                                    reportExposure(dataLoaded);
                                }
                            }
                        }
                    }
                }, null);

        showLoading();
    }

    /**
     * Without loaded data there was no exposure report for this visit, so no duration is logged
     * and the current page is left as it is.
     */
    protected void reportPageLeave() {
        if (!dataLoaded) return;
        ServiceLogUtils.logPage(tagName, SystemClock.elapsedRealtime() - startTime, pageSource);
        ServiceLogUtils.saveCurrentPage(null);
    }

    /**
     * Builds views and the adapter only; data is loaded from onPageShow.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_content);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        scrollBar = (SeekBar) view.findViewById(R.id.horizontal_scrollbar);

        playSource = PlaySourceType.VIP;

        if (DeviceUtils.isVertical()) {
            recyclerView.addItemDecoration(new GridOneSpanItemDecoration(1, 25));
            layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
        } else {//推荐页面item间隙
            layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false);
            RecommendItemDecoration recommendItemDecoration = new RecommendItemDecoration();
            recyclerView.addItemDecoration(recommendItemDecoration);
        }
        recyclerView.setLayoutManager(layoutManager);
        scrollListener = new OnRecyclerViewScrollListener(scrollBar);
        recyclerView.addOnScrollListener(scrollListener);
        recommendAdapter = new OnlineRecommendAdapter(getContext());
        recommendAdapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {
                RecommendInfo info = (RecommendInfo) adapter.getItem(position);
                if (info.type == 2) {
                    // 目前只提供了图书播放入口
                    if (!TextUtils.isEmpty(info.url) && TextUtils.isDigitsOnly(info.url)) {
                        BookBean bean = new BookBean();
                        bean.mBookId = Integer.parseInt(info.url);
                        bean.mName = info.name;
                        bean.mImgUrl = info.img;
                        ServiceLogUtils.logClickOperation(JumpUtils.toSourceString(PlaySourceType.VIP), bean.mName, bean.mBookId, position);
                        NovelDetailFragment.open(bean, playSource, false);
                    } else {
                        KwToast.show("数据有误" + info.url);
                    }
                } else {
                    KwToast.show("暂不支持h5" + info.type);
                }
            }
        });
        recyclerView.setAdapter(recommendAdapter);
    }

}
