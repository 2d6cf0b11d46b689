/*
 * Shows the car recommendation list in a grid, one vertical column when DeviceUtils.isVertical()
 * is true, otherwise two rows scrolling sideways. onViewCreated builds the RecyclerView, a scroll
 * listener that also drives a SeekBar, and the adapter with its click handling, then calls
 * loadData, which asks for up to 100 items from page 0. A successful reply fills the adapter, sets
 * dataLoaded and reports exposure; onPageShow repeats that report and onPageHide turns adapter
 * logging off and logs the time spent. reportExposure writes startTime, tagName and pageSource,
 * and reportPageLeave reads them.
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

/**
 * 车载版首页-推荐
 */
public class MainRecommendFragment extends BaseOnlineFragment {
    protected RecyclerView recyclerView;
    private SeekBar scrollBar;
    private RecyclerView.LayoutManager layoutManager;
    private OnRecyclerViewScrollListener scrollListener;
    private OnlineRecommendAdapter recommendAdapter;
    private int itemCount = 0;
    PlaySourceType playSource = null;
    /**
     * Gates reportExposure; it stays false until a successful reply with a non-null list.
     */
    private boolean dataLoaded = false;
    private boolean skipVisibleLog; // 为 true 时跳过一次可见条目曝光日志
    protected long startTime;

    protected String tagName = null;

    /**
     * Only the content layout is set here; the views are looked up in onViewCreated.
     */
    public MainRecommendFragment() {
        setContentLayoutRes(R.layout.layout_content);
    }

    @Override
    protected void loadData() {
        // Requests page 0 with a page size of 100; the loading state is shown right after the
        // request is issued.
        KwTsApi.fetchCarRecommend(new HttpParam.CarRecommendBuilder()
                        .setNotrace("0")
                        .setPageNum(0)
                        .setPageSize(100)
                        .build(),
                new KwTsApi.OnFetchCallback<List<RecommendInfo>>() {
                    @Override
                    public void onFetched(ResultInfo resultInfo, @Nullable List<RecommendInfo> recommendInfos) {
                        // Any code other than 1000 goes to handleLoadError; with 1000 and a null
                        // list the state is hidden but dataLoaded stays false.
                        if (resultInfo.code != 1000) {
                            handleLoadError(resultInfo.code);
                        } else {
                            hideState();
                            if (recommendInfos != null) {
                                itemCount = recommendInfos.size();
                                recommendAdapter.addRecommends(recommendInfos);
                                dataLoaded = true;
                                reportExposure(dataLoaded);
                            }
                        }
                    }
                }, null);

        showLoading();
    }

    /**
     * Logs exposure for one span of visible items. With start 4, halfPosition 9 and spanCount 2,
     * 9-4 exceeds 2, so items 8 and 9 are logged. With halfPosition 5, end is 4+2-1=5, clamped to
     * the last adapter index.
     */
    protected void reportExposure(boolean isDataLoaded) {
        if (!isDataLoaded) return;
        recommendAdapter.setLogEnabled(true);
        recommendAdapter.setPlaySource(PlaySourceType.RECOMMEND);
        tagName = PlaySourceType.RECOMMEND.getLabel();
        // Built from the playSource field, which onViewCreated sets to RECOMMEND.
        pageSource = JumpUtils.toSourceString(playSource);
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
        // The skip flag only covers one report and is cleared even when nothing was logged.
        skipVisibleLog = false;
        ServiceLogUtils.saveCurrentPage(pageSource);
        // Starts the time that reportPageLeave later measures.
        startTime = SystemClock.elapsedRealtime();
        ServiceLogUtils.savePageShowTime(startTime);
    }

    @Override
    public void onPageShow() {
        reportExposure(dataLoaded);
    }

    @Override
    public void onPageHide() {
        // Exceptions are printed and not rethrown, so a hide before the adapter exists cannot
        // break the caller.
        try {
            recommendAdapter.setLogEnabled(false);
            recommendAdapter.clearHalfShowListener();
            reportPageLeave();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void reportPageLeave() {
        // startTime stays 0 until some exposure report, so a hide before any data skips the
        // duration log but still clears the current page.
        if (startTime > 0) {
            ServiceLogUtils.logPage(tagName, SystemClock.elapsedRealtime() - startTime, pageSource);
        }
        ServiceLogUtils.saveCurrentPage(null);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written under "key_source" and "key_tag_name", the same keys the other fragments here
        // use for their arguments.
        bundle.putSerializable("key_source", playSource);
        bundle.putString("key_tag_name", tagName);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_content);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        scrollBar = (SeekBar) view.findViewById(R.id.horizontal_scrollbar);


        tagName = PlaySourceType.RECOMMEND.getLabel();
        playSource = PlaySourceType.RECOMMEND;

        // Portrait-style devices get a single vertical column with GridOneSpanItemDecoration;
        // otherwise two rows scroll horizontally with RecommendItemDecoration.
        if (DeviceUtils.isVertical()) {
            recyclerView.addItemDecoration(new GridOneSpanItemDecoration(1, 25));
            layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
        } else {//推荐页面item间隙
            layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false);
            RecommendItemDecoration recommendItemDecoration = new RecommendItemDecoration();
            recyclerView.addItemDecoration(recommendItemDecoration);
        }

        recyclerView.setLayoutManager(layoutManager);
        // The listener tracks the first visible position that reportExposure reads and moves the
        // SeekBar.
        scrollListener = new OnRecyclerViewScrollListener(scrollBar);
        recyclerView.addOnScrollListener(scrollListener);
        recommendAdapter = new OnlineRecommendAdapter(getContext());
        recommendAdapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {
                RecommendInfo info = (RecommendInfo) adapter.getItem(position);
                // Only type 2 items whose url is all digits open a book detail page. Because
                // TextUtils.isDigitsOnly("") is true, an empty url, like a value too large for
                // int, fails parseInt and gets the error toast.
                if (info.type == 2) {
                    // 目前只提供了图书播放入口
                    if (TextUtils.isDigitsOnly(info.url)) {
                        BookBean bean = new BookBean();
                        try {
                            bean.mBookId = Integer.parseInt(info.url);
                        } catch (NumberFormatException e) {
                            KwToast.show("数据有误" + info.url);
                            return;
                        }
                        bean.mName = info.name;
                        bean.mImgUrl = info.img;
                        ServiceLogUtils.logClickOperation(JumpUtils.toSourceString(playSource), bean.mName, bean.mBookId, position);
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

        // Called last because the fetch callback writes into recommendAdapter, which must exist by
        // then.
        loadData();
    }

}
