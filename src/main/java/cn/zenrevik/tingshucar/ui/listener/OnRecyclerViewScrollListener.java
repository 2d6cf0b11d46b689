/*
 * Tracks a RecyclerView's scroll position to drive an optional SeekBar and to fire a load-more
 * hook. On each scroll, onScrolled records the last visible position and works out a row index for
 * whichever of the three supported layout managers is set. When a SeekBar is given and
 * DeviceUtils.isVertical() is false, it shows the bar with one step per row, or hides it when
 * every item fits. When scrolling stops, onScrollStateChanged reuses the position saved by the
 * latest onScrolled and calls onLoadMore once the last item is visible, so onScrolled must have
 * run for that check to be current.
 */
package cn.zenrevik.tingshucar.ui.listener;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.widget.SeekBar;

import cn.zenrevik.base.image.Utils;
import cn.zenrevik.base.util.DeviceUtils;

public class OnRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    //最后一个的位置
    private int lastVisiblePosition = 0;

    //最后一个的位置
    private int[] lastPositions;

    //第一个的位置
    private int firstVisiblePosition;

    //需要修改的seekbar
    private SeekBar seekBar;

    public OnRecyclerViewScrollListener(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    /**
     * Returns the largest element, e.g. {7, 9, 8} gives 9; an empty array would throw on array[0],
     * but the caller sizes it to the span count.
     */
    private int maxValue(int[] array) {
        int max = array[0];
        for (int i : array) {
            if (i > max) {
                max = i;
            }
        }
        return max;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            //将要滑至底部的位置
            int viewPosition = lastVisiblePosition;
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();

            Log.d("kuwolog", "visibleItemCount： " + visibleItemCount + " totalItemCount: " + totalItemCount);
            // Pre-decrementing turns the count into the last index: with 20 items the last index
            // is 19, so a saved position of 19 calls onLoadMore. Without the visibleItemCount
            // guard, an empty list would give -1 and the default position 0 would pass.
            if ((visibleItemCount > 0) && (viewPosition >= --totalItemCount)) {
                onLoadMore();
            }
        }

    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int result = -1;
        int pageSize = 1;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager != null) {
            // GridLayoutManager extends LinearLayoutManager, so it must be tested first or grids
            // would take the linear branch with a page size of 1. Only this branch updates
            // firstVisiblePosition.
            if (layoutManager instanceof GridLayoutManager) {  //网格布局
                GridLayoutManager gridManager = ((GridLayoutManager) layoutManager);
                lastVisiblePosition = gridManager.findLastVisibleItemPosition();
                pageSize = gridManager.getSpanCount();
                firstVisiblePosition = gridManager.findFirstVisibleItemPosition();

                // A positive dx follows the last fully visible item; dx of 0 or less, including
                // purely vertical scrolls, follows the first visible item.
                if (dx > 0) { //向右滚动
                    result = gridManager.findLastCompletelyVisibleItemPosition();
                } else { // 向左滚动
                    result = gridManager.findFirstVisibleItemPosition();
                }

            } else if (layoutManager instanceof LinearLayoutManager) { // 线性布局
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                pageSize = 1;

                if (dx > 0) { //向右滚动
                    result = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                } else { // 向左滚动
                    result = linearLayoutManager.findFirstVisibleItemPosition();
                }
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                // The array is created once, sized to the span count, and reused by all three find
                // calls, each of which overwrites it.
                if (lastPositions == null) {
                    lastPositions = new int[((StaggeredGridLayoutManager) layoutManager).getSpanCount()];
                }
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
                lastVisiblePosition = maxValue(lastPositions);
                pageSize = staggeredGridLayoutManager.getSpanCount();

                if (dx > 0) { //向右滚动
                    staggeredGridLayoutManager.findLastCompletelyVisibleItemPositions(lastPositions);
                    // Scrolling right takes the last span's fully visible position; scrolling left
                    // takes the first span's first visible position.
                    result = lastPositions[lastPositions.length - 1];
                } else { // 向左滚动
                    staggeredGridLayoutManager.findFirstVisibleItemPositions(lastPositions);
                    result = lastPositions[0];
                }
            } else {
                // Any other layout manager, or a custom one, stops with this exception.
                throw new RuntimeException(
                        "请为rcycleview指定layoutmanager为LinearLayout，GridLayout或者StaggeredGridLayoutManager");
            }

            if(seekBar !=null) {
                //排除竖屏seekbar隐藏
                if (!DeviceUtils.isVertical()) {
                    int totalItemCount = layoutManager.getItemCount();
                    //判断是否需要加载seekbar(设置范围只需要设置一次就ok)
                    if ((layoutManager.getChildCount() < totalItemCount)) {
                        Utils.showView(seekBar);
                        // Max is the zero-based index of the last row, e.g. 25 items in 4 spans
                        // gives 24 / 4 = 6, so progress runs over 7 rows.
                        int totalPage = (totalItemCount - 1) / pageSize;
                        if (seekBar.getMax() != totalPage) {
                            seekBar.setMax(totalPage);
                        }
                        // Converts the item position to its row, e.g. item 13 with 4 spans is row
                        // 3.
                        seekBar.setProgress(result / pageSize);
                    } else {
                        Utils.hideView(seekBar);
                    }
                }
            }
        }
    }

    /**
     * Empty hook for subclasses; it is called from onScrollStateChanged when the list is scrolled
     * to its last item.
     */
    protected void onLoadMore() {

    }


    /**
     * Only a GridLayoutManager updates this value; with other managers it stays 0 or keeps the
     * last grid value.
     */
    public int getFirstVisiblePosition(){
        return firstVisiblePosition;
    }

}
