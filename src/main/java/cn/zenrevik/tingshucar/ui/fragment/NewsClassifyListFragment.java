/*
 * Shows the books of one news category in a single-line grid and opens a book's detail page on
 * tap. onViewCreated reads the category and play source from saved state or arguments. It picks a
 * vertical list in portrait, or a horizontal strip with a scroll-tracking seek bar in landscape,
 * and fills the adapter from the category's book list. onSaveInstanceState writes both values back
 * under the same keys, and the show and hide callbacks apply the source and report the stay time.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.NewsClassifyItemsAdapter;
import cn.zenrevik.tingshucar.ui.decoration.GridOneSpanItemDecoration;
import cn.zenrevik.tingshucar.ui.listener.OnRecyclerViewScrollListener;

import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.bean.NewsClassifyBean;

public class NewsClassifyListFragment extends LazyLoadFragment {
    private static final String TAG = "NewsClassifyListFragment";

    private NewsClassifyBean classifyBean = null;
    private PlaySourceType sourceType;

    public NewsClassifyListFragment() {
        setContentLayoutRes(R.layout.classify_detail_content);
    }

    @Override
    public void onPageShow() {
        // Reads the source from the arguments only when onViewCreated has not already set it. With
        // no arguments, the source is not applied at all.
        Bundle bundle;
        if (sourceType == null) {
            bundle = resolveArgs(null);
            if (bundle == null) {
                return;
            }
            sourceType = (PlaySourceType) bundle.getSerializable("key_source");
        }
        applySourceType(sourceType);
    }

    @Override
    public void onPageHide() {
        reportStayDuration();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
		// Uses the keys onViewCreated reads, "newsClassify" and "key_source", so a recreated view
		// can rebuild the same list.
		outState.putSerializable("newsClassify",classifyBean);
        outState.putSerializable("key_source",sourceType);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = resolveArgs(savedInstanceState);
        if(bundle == null){
            LogMgr.d(TAG, "onViewCreated bundle is null");
            return;
        }
		classifyBean = (NewsClassifyBean) bundle.getSerializable("newsClassify");
        sourceType = (PlaySourceType) bundle.get("key_source");
        // Without a category the view stays empty, with no layout manager or adapter set.
        if (classifyBean == null) {
            LogMgr.d(TAG, "onViewCreated info is null");
            return;
        }
        SeekBar hSeekBar = (SeekBar) view.findViewById(R.id.horizontal_scrollbar);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_content);

        GridLayoutManager mLayoutManager;
        // Portrait uses one vertical column with a hidden seek bar; landscape uses one horizontal
        // row whose seek bar follows scrolling.
        if (DeviceUtils.isVertical()) {
            recyclerView.addItemDecoration(new GridOneSpanItemDecoration(1, 25));
            mLayoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
            hSeekBar.setVisibility(View.GONE);
        } else {
            mLayoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false);
            hSeekBar.setVisibility(View.VISIBLE);
            recyclerView.addOnScrollListener(new OnRecyclerViewScrollListener(hSeekBar));
            final int space = (int) getResources().getDimension(R.dimen.x15);

            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Every item gets x15 on both sides and no vertical gap, so neighbouring items
                    // end up twice x15 apart.
                    outRect.left = space;
                    outRect.right = space;
                    outRect.top = 0;
                    outRect.bottom = 0;
                }
            });
        }
        recyclerView.setLayoutManager(mLayoutManager);

        NewsClassifyItemsAdapter mNowRcmAdapter = new NewsClassifyItemsAdapter(getActivity());
        mNowRcmAdapter.addBooks(classifyBean.getBookBeans());
        mNowRcmAdapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {
                // The adapter was filled from this same list, so the clicked position indexes the
                // matching book.
                NovelDetailFragment.open(classifyBean.getBookBeans().get(position), sourceType, false);
            }
        });
        recyclerView.setAdapter(mNowRcmAdapter);
    }
}
