/*
 * Shows one billboard list of books, chosen by the tab and child ids passed to setTabInfo. In
 * portrait it is a single-column vertical grid, and in landscape two rows that scroll sideways.
 * onViewCreated restores those ids from saved state, builds the RecyclerView and adapter, then
 * calls loadData. loadData asks KwTsApi.fetchBillboard for the list and hands a non-empty result
 * to the adapter or an error code to handleLoadError. onPageShow records the page source and a
 * start time, and onPageHide logs the time spent through ServiceLogUtils.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.SeekBar;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.RankAdapter;
import cn.zenrevik.tingshucar.ui.decoration.GridOneSpanItemDecoration;
import cn.zenrevik.tingshucar.ui.decoration.GridSpacingItemDecoration;
import cn.zenrevik.tingshucar.ui.listener.OnRecyclerViewScrollListener;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.BillboardInfo;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.param.BillboardParam;

import java.util.List;

/**
 * 榜单
 */
public class RankingPayFragment extends BaseOnlineFragment {
    /**
     * Last non-empty list received. Item-click positions index into it, so it must match what the
     * adapter shows.
     */
    private List<BookBean> books;
    private RankAdapter adapter;

    private int tabId;


    /**
     * Handle of the pending billboard request, cancelled in onDestroyView so a late reply does not
     * reach a destroyed view.
     */
    private ListenerWrapper requestHandle;

    private int childId;
    /**
     * Nothing in this class changes pageIndex, so each load asks for page 0 (pn) with up to 50
     * books (rn).
     */
    private int pageSize = 50; // 每次获取数量
    private int pageIndex = 0; // 页码

    private RecyclerView recyclerView;
    protected String tagName = null;
    protected long startTime;

    public RankingPayFragment() {
        setContentLayoutRes(R.layout.classify_detail_content);
    }

    private void showBooks(List<BookBean> books) {
        hideState();
        adapter.setBooks(books);
    }

    /**
     * Falls back to the ranking label as the tag. When arguments exist, the tag, source type and
     * page source come from them, and the page source is logged and saved as the current page.
     */
    private void initPlaySource() {
        tagName = PlaySourceType.RANKING.getLabel();
        Bundle args = resolveArgs(null);
        if (args != null) {
            sourceType = (PlaySourceType) args.get("key_source");
            tagName = args.getString("key_tag_name");
            pageSource = JumpUtils.toSourceString(sourceType);// 页面来源
            ServiceLogUtils.logBuryOperation(pageSource);
            ServiceLogUtils.saveCurrentPage(pageSource);
        }
        // elapsedRealtime is monotonic, so the duration logged later is not affected by wall-clock
        // changes.
        startTime = SystemClock.elapsedRealtime();
        ServiceLogUtils.savePageShowTime(startTime);
    }


    @Override
    protected void loadData() {
        BillboardParam param = new BillboardParam();
        param.setTabId(tabId);
        param.setPn(pageIndex);
        param.setRn(pageSize);
        param.setId(childId);
        // Code 1000 counts as success. Success with a null or empty list is reported as error
        // 1002, and any other code is passed through unchanged.
        requestHandle = KwTsApi.fetchBillboard(param, new KwTsApi.OnFetchCallback<BillboardInfo>() {
            @Override
            public void onFetched(ResultInfo resultInfo, @Nullable BillboardInfo data) {
                if (resultInfo.code == 1000) {
                    if (data != null && data.getBookBeans() != null && data.getBookBeans().size() > 0) {
                        books = data.getBookBeans();
                        showBooks(books);
                    } else {
                        handleLoadError(1002);
                    }
                } else {
                    handleLoadError(resultInfo.code);
                }
            }
        }, null);
    }

    /**
     * Must be called before the view is created for the first load to use these ids; a later call
     * only affects the next loadData.
     */
    public void setTabInfo(int tabId, int childId) {
        this.tabId = tabId;
        this.childId = childId;
    }


    @Override
    public void onPageShow() {
        initPlaySource();
    }

    @Override
    public void onPageHide() {
        logStatistics();
    }

    /**
     * Duration is hide time minus show time: shown at 10000 ms and hidden at 13500 ms logs 3500 ms
     * under tagName. The current page is then cleared.
     */
    protected void logStatistics() {
        long duration = SystemClock.elapsedRealtime() - startTime;
        ServiceLogUtils.logPage(tagName, duration, pageSource);
        ServiceLogUtils.saveCurrentPage(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (requestHandle != null) {
            requestHandle.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tabId", tabId);
        outState.putInt("childId", childId);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            int tid = savedInstanceState.getInt("tabId", 0);
            int cid = savedInstanceState.getInt("childId", 0);
            // A saved tabId of 0 is treated as nothing saved, leaving ids from setTabInfo in
            // place; childId is restored only together with tabId.
            if (tid != 0) {
                tabId = tid;
                childId = cid;
            }
        }
        recyclerView = view.findViewById(R.id.rv_content);
        SeekBar horizontalScrollbar = view.findViewById(R.id.horizontal_scrollbar);
        RecyclerView.LayoutManager layoutManager;

        // Turning off change animations stops rows from cross-fading when the adapter rebinds
        // them.
        SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        simpleItemAnimator.setSupportsChangeAnimations(false);

        RecyclerView.ItemDecoration itemDecoration;
        int spacing = (int) getResources().getDimension(R.dimen.x15);
        // Portrait uses a one-span vertical grid with no scrollbar. Landscape uses two horizontal
        // rows with x15 spacing and a SeekBar that follows horizontal scrolling.
        if (DeviceUtils.isVertical()) {

            layoutManager = new GridLayoutManager(getContext(), 1, 1, false);
            itemDecoration = new GridOneSpanItemDecoration(1, 29);
            horizontalScrollbar.setVisibility(View.GONE);
        } else {
            layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false);
            itemDecoration = new GridSpacingItemDecoration(2, spacing, true);
            ((GridSpacingItemDecoration) itemDecoration).computeFirstColumnOffset(spacing);
            horizontalScrollbar.setVisibility(View.VISIBLE);
            OnRecyclerViewScrollListener scrollListener = new OnRecyclerViewScrollListener(horizontalScrollbar);
            recyclerView.addOnScrollListener(scrollListener);
        }
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RankAdapter(getContext());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {
                // The position maps into books, the same list last given to the adapter.
                BookBean book = books.get(position);
                if (book != null) {
                    // The detail page receives a source built from this page's pageSource.
                    PlaySourceType source = new PlaySourceType(pageSource);
                    NovelDetailFragment.open(book, source, false);

                }
            }
        });

        // Loaded last, because showBooks writes to the adapter created above.
        loadData();
    }
}
