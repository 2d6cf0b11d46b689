/*
 * RecyclerView that drives a bound CommonScrollBar and is scrolled back by it. bindScrollBar links
 * the two both ways. Each scroll, and a task run 500 ms after any adapter data change, recomputes
 * offset, range and extent, then pushes the thumb size and range ratio to the bar, sets its
 * visibility and moves its thumb. A drag on the bar arrives through scrollTarget as a vertical
 * scrollBy, whose onScrolled then moves the thumb. The data observer is registered lazily when a
 * child attaches, once for each adapter.
 */
package cn.zenrevik.base.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewWrapper extends RecyclerView implements CommonScrollBar.IScrollBarBindView {
    private CommonScrollBar scrollBar;
    /**
     * Adapter that currently holds dataObserver; it is compared with getAdapter() to detect a
     * swapped adapter.
     */
    private Adapter observedAdapter;
    private AdapterDataObserver dataObserver;
    /**
     * Inner track height of the bar, refreshed on bind and on each position computation.
     */
    int scrollBarHeight;

    public RecyclerViewWrapper(@NonNull Context context) {
        super(context);
        init();
    }

    public RecyclerViewWrapper(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecyclerViewWrapper(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void addTargetScrollListener() {
        this.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs for every scroll, including those started by scrollTarget from a bar drag.
                scrollBarFollowChild();
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        this.addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) { // 首个子View附着时注册adapter数据监听
                // The observer is registered on the first child attached for each adapter, because
                // an adapter must exist by then. observedAdapter stops later attaches from adding
                // duplicate observers.
                if (observedAdapter != getAdapter()) {
                    // The old adapter's observer is removed first, so a replaced adapter no longer
                    // triggers updates.
                    if (observedAdapter != null) {
                        observedAdapter.unregisterAdapterDataObserver(dataObserver);
                    }
                    // Syncs the bar's size and visibility at once for the new adapter; the
                    // returned offset is not used here.
                    computeChildScrollBarPositionOnScreen();
                    observedAdapter = getAdapter();
                    dataObserver = new AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            onAdapterItemChanged();
                        }

                        @Override
                        public void onItemRangeChanged(int positionStart, int itemCount) {
                            super.onItemRangeChanged(positionStart, itemCount);
                            onAdapterItemChanged();
                        }

                        @Override
                        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
                            super.onItemRangeChanged(positionStart, itemCount, payload);
                            onAdapterItemChanged();
                        }

                        @Override
                        public void onItemRangeInserted(int positionStart, int itemCount) {
                            super.onItemRangeInserted(positionStart, itemCount);
                            onAdapterItemChanged();
                        }

                        @Override
                        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                            onAdapterItemChanged();
                        }

                        @Override
                        public void onItemRangeRemoved(int positionStart, int itemCount) {
                            super.onItemRangeRemoved(positionStart, itemCount);
                            onAdapterItemChanged();
                        }
                    };
                    observedAdapter.registerAdapterDataObserver(dataObserver);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Returns the thumb offset in track pixels, or 0 with no bar bound; e.g. offset 500, range
     * 2000 and a 400 px track give 100. Each call also pushes extent / range (e.g. 800 / 2000 =
     * 0.4) and the range to the bar.
     */
    private int computeChildScrollBarPositionOnScreen() {
        if (scrollBar == null) {
            return 0;
        }
        scrollBarHeight = scrollBar.getMeasuredHeight() - scrollBar.getPaddingTop() - scrollBar.getPaddingBottom();
        int offset = computeVerticalScrollOffset();
        int range = computeVerticalScrollRange();
        int extent = computeVerticalScrollExtent();
        computeScrollBarVisible(range);
        scrollBar.setScrollBarHeight((extent * 1f) / range, range);
        return (int) (offset * 1.0f / range * scrollBarHeight);
    }

    private void computeScrollBarVisible(int range) { // 判断scrollbar可见性
        int visibility = getVisibility();
        // The bar copies this view's visibility but becomes INVISIBLE when all content fits, e.g.
        // a range of 900 in a list 1000 px high.
        if (range <= getMeasuredHeight()) {
            visibility = CommonScrollBar.INVISIBLE;
        }
        scrollBar.setVisibility(visibility);
    }

    private void init() {
        addTargetScrollListener();
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Uses the item animator RecyclerView installs by default; all four durations are cut to
        // 100 ms.
        getItemAnimator().setAddDuration(100);
        getItemAnimator().setChangeDuration(100);
        getItemAnimator().setMoveDuration(100);
        getItemAnimator().setRemoveDuration(100);
    }

    private void onAdapterItemChanged() { // adapter发生改变后 延迟更新scrollbar
        // Reading is deferred 500 ms rather than done inside the observer callback, which fires as
        // soon as the adapter notifies, before the change is laid out.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollBarFollowChild();
            }
        }, 500);
    }

    private void scrollBarFollowChild() { //scrollbar follow child移动
        if (scrollBar != null) {
            int offset = computeChildScrollBarPositionOnScreen();
            scrollBar.scrollToFollowParent(offset);
        }
    }

    // 绑定scrollbar
    public void bindScrollBar(CommonScrollBar scroll) {
        // setVisibility is re-applied with the current value to run computeScrollBarVisible for
        // the new bar; scrollBarHeight is 0 if the bar has not been measured yet.
        this.scrollBar = scroll;
        scrollBar.setParentView(this);
        setVisibility(this.getVisibility());
        scrollBarHeight = scroll.getMeasuredHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
    }

    @Override
    public void scrollTarget(float targetX) {
        // The int cast truncates, so a scaled move under one pixel scrolls nothing.
        scrollBy(0, (int) targetX);
    }

    /**
     * Sets the bar's visibility directly; the next computeScrollBarVisible call, such as on a
     * scroll, replaces it.
     */
    public void setScrollBarVisible(int visibility) {
        if (scrollBar != null) {
            scrollBar.setVisibility(visibility);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Keeps the bar in step with this view, while still hiding it when the content fits.
        super.setVisibility(visibility);
        if (scrollBar != null) {
            computeScrollBarVisible(computeVerticalScrollRange());
        }
    }
}
