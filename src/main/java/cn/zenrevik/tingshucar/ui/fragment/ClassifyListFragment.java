/*
 * Shows one top-level category's sub-categories as a grid of cards, and opens the chosen
 * sub-category's tabbed screen on tap. onViewCreated reads the category and page source from the
 * arguments and lays out the grid. A portrait screen gets a three-column vertical grid; landscape
 * gets a two-row horizontal grid scrubbed by a seek bar. onPageShow and onPageHide run as this
 * lazy page is shown and hidden, and they use the same stored source type.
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
import cn.zenrevik.tingshucar.ui.adapter.ClassfyItemsAdapter;
import cn.zenrevik.tingshucar.ui.listener.OnRecyclerViewScrollListener;

import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.bean.ClassifyInfo;
import com.zenrevik.tskit.open.bean.SubClassifyInfo;

public class ClassifyListFragment extends LazyLoadFragment {
    private static final String TAG = ClassifyListFragment.class.getSimpleName();
    /**
     * Holds the category and its sub-category list. Item clicks read this list by position.
     */
    private ClassifyInfo classifyInfo = null;
    private PlaySourceType sourceType3;

    public ClassifyListFragment() {
        setContentLayoutRes(R.layout.classify_detail_content);
    }


    @Override
    public void onPageShow() {
        // If the page is shown before onViewCreated has stored a source type, it is read from the
        // arguments. Nothing happens when there are no arguments.
        if(sourceType3==null) {
            Bundle bundle = resolveArgs(null);
            if (bundle == null) {
                return;
            }
            sourceType3 = (PlaySourceType) bundle.getSerializable("key_source");
        }
        applySourceType(sourceType3);
    }

    @Override
    public void onPageHide() {
        // Called each time the page is hidden, which pairs it with onPageShow.
        reportStayDuration();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key "classfyInfo", which is the key onViewCreated reads back.
        outState.putSerializable("classfyInfo", classifyInfo);
        outState.putSerializable("key_source", sourceType3);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = resolveArgs(savedInstanceState);
        if (bundle == null) {
            LogMgr.d(TAG, "onViewCreated bundle is null");
            return;
        }
        classifyInfo = (ClassifyInfo) bundle.getSerializable("classfyInfo");
        sourceType3 = (PlaySourceType) bundle.get("key_source");
        // With no category there is nothing to show, so the grid is never set up.
        if (classifyInfo == null) {
            LogMgr.d(TAG, "onViewCreated info is null");
            return;
        }
        SeekBar mSeekBar = (SeekBar) view.findViewById(R.id.horizontal_scrollbar);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_content);
        GridLayoutManager gridLayoutManager;
        if (DeviceUtils.isVertical()) {
            // Portrait: three columns scrolling vertically. The seek bar is hidden, since nothing
            // drives it.
            gridLayoutManager = new GridLayoutManager(getContext(), 3, RecyclerView.VERTICAL, false); // 上下、左右
            mSeekBar.setVisibility(View.GONE);
        } else {
            // Landscape: two rows scrolling sideways. The scroll listener moves the seek bar as
            // the grid scrolls.
            gridLayoutManager = new GridLayoutManager(getContext(), 2, RecyclerView.HORIZONTAL, false);
            mSeekBar.setVisibility(View.VISIBLE);
            recyclerView.addOnScrollListener(new OnRecyclerViewScrollListener(mSeekBar));
        }
        recyclerView.setLayoutManager(gridLayoutManager);
        final int horizontalSpace = (int) getResources().getDimension(R.dimen.x20);
        final int verticalSpace = (int) getResources().getDimension(R.dimen.x15);
        ClassfyItemsAdapter adapter = new ClassfyItemsAdapter(getActivity());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                //定义view左右间隔
                outRect.left = horizontalSpace;
                outRect.right = horizontalSpace;
                outRect.top = verticalSpace;
                outRect.bottom = verticalSpace;
            }
        });
        adapter.setData(classifyInfo.subClassifyInfoList);
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {
                // The tapped sub-category supplies the child id and the title. The parent
                // category's id and this page's source type are passed along with them.
                SubClassifyInfo sub = classifyInfo.subClassifyInfoList.get(position);
                ClassifyContentFragment.launch(classifyInfo.id,sub.id,sub.className,sourceType3);
            }
        });
        recyclerView.setAdapter(adapter);
    }

}
