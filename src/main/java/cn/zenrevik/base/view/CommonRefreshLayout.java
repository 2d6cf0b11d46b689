package cn.zenrevik.base.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import cn.zenrevik.base.view.refresh.DefaultRefreshFooterView;

/**
 * Pull-to-refresh frame around one scrolling content view (a RecyclerViewWrapper in the layouts).
 * Pulling down at the top shows the header and, once released past its height, asks the listener
 * to refresh; pulling up at the bottom does the same with the footer for load-more. The frame
 * scrolls itself to show the header above the content or the footer below it. The caller ends a
 * refresh or load with stopRefresh / stopLoadMore.
 */
public class CommonRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Result handed to the header and footer when a refresh or load ends.
     */
    public interface ILoadCompleteInfo {
        boolean isSuccess();

        String getErrorMsg();
    }

    /**
     * Header callbacks. offset is how far the header is pulled out (px), offsetMax the farthest it
     * can be pulled.
     */
    public interface HeaderListener {
        /**
         * Pull distance that triggers a refresh; 0 means the header's own height.
         */
        int getRefreshHeight();

        /**
         * Pulled, but not yet far enough to refresh on release.
         */
        void onRefreshBefore(int offset, int offsetMax);

        /**
         * Pulled far enough; releasing now starts a refresh.
         */
        void onRefreshReady(int offset, int offsetMax);

        /**
         * Released past the refresh height; the listener's onRefresh runs.
         */
        void onRefreshing(int offset, int offsetMax);

        /**
         * Released too early; the header slides back without refreshing.
         */
        void onRefreshCancel(int offset, int offsetMax);

        void onRefreshComplete(int offset, int offsetMax, ILoadCompleteInfo info);

        /**
         * The header has slid back out of sight after a refresh.
         */
        void onRefreshAfter(int offset, int offsetMax);
    }

    /**
     * Footer callbacks, the load-more counterparts of HeaderListener; status is one of the STATE_
     * constants.
     */
    public interface FooterListener {
        void onLoadBefore(int status);

        void onLoadReady(int status);

        void onLoading(int status);

        void onLoadCancel(int status);

        void onLoadComplete(int status, ILoadCompleteInfo info);

        void onLoadAfter(int status);
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_PULLING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_COMPLETE = 4;

    /**
     * How long a message from stopRefresh / stopLoadMore stays visible before the header or footer
     * slides back.
     */
    private static final int MESSAGE_DURATION = 1000;
    private static final int ANIMATION_DURATION = 200;

    private DefaultRefreshHeaderView headerView;
    private DefaultRefreshFooterView footerView;
    private boolean refreshEnable;
    private boolean loadEnable;
    private OnRefreshListener refreshListener;

    private int state = STATE_IDLE;
    /**
     * Direction of the current pull or load: true for refresh (header), false for load-more.
     */
    private boolean pullingDown;
    private boolean dragging;
    private float downY;
    private float dragStartY;
    private final int touchSlop;
    private ValueAnimator animator;

    public CommonRefreshLayout(Context context) {
        this(context, null);
    }

    public CommonRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Adds the default header and turns pull-down refresh on.
     */
    public void enableRefresh() {
        if (headerView == null) {
            headerView = new DefaultRefreshHeaderView(getContext());
            addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        refreshEnable = true;
    }

    /**
     * Adds the default footer and turns pull-up load-more on.
     */
    public void enableLoadMore() {
        if (footerView == null) {
            footerView = new DefaultRefreshFooterView(getContext());
            addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        setLoadEnable(true);
    }

    /**
     * Turns load-more on or off, e.g. off once every page is loaded. Needs enableLoadMore first.
     */
    public void setLoadEnable(boolean enable) {
        loadEnable = enable;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Hands the scroll bar to the content view, which moves it with its scrolling.
     */
    public void bindScrollBar(CommonScrollBar scrollBar) {
        View content = getContentView();
        if (content instanceof RecyclerViewWrapper) {
            ((RecyclerViewWrapper) content).bindScrollBar(scrollBar);
        }
    }

    /**
     * Ends a refresh; with success and no message the header slides back at once.
     */
    public void stopRefresh(boolean success) {
        finish(true, new LoadCompleteInfo(success, null));
    }

    /**
     * Ends a refresh showing msg in the header for a moment.
     */
    public void stopRefresh(String msg) {
        finish(true, new LoadCompleteInfo(false, msg));
    }

    public void stopLoadMore(boolean success) {
        finish(false, new LoadCompleteInfo(success, null));
    }

    public void stopLoadMore(String msg) {
        finish(false, new LoadCompleteInfo(false, msg));
    }

    /**
     * The first child that is neither the header nor the footer.
     */
    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != footerView) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The header sits just above the frame and the footer just below it; scrolling the frame
        // brings them into view.
        int width = right - left;
        int height = bottom - top;
        if (headerView != null) {
            headerView.layout(0, -headerView.getMeasuredHeight(), width, 0);
        }
        if (footerView != null) {
            footerView.layout(0, height, width, height + footerView.getMeasuredHeight());
        }
    }

    private int getThreshold(boolean down) {
        if (down) {
            int height = headerView.getRefreshHeight();
            return height > 0 ? height : headerView.getMeasuredHeight();
        }
        return footerView.getMeasuredHeight();
    }

    /**
     * How far the frame is scrolled: positive while the header shows, negative for the footer.
     */
    private int getOffset() {
        return -getScrollY();
    }

    /**
     * Starts a drag when the move passes the touch slop in a direction the content cannot scroll
     * any further and that direction is enabled.
     */
    private boolean checkStartDrag(float y) {
        View content = getContentView();
        if (state != STATE_IDLE || content == null) {
            return false;
        }
        float dy = y - downY;
        if (dy > touchSlop && refreshEnable && headerView != null && !content.canScrollVertically(-1)) {
            pullingDown = true;
        } else if (dy < -touchSlop && loadEnable && footerView != null && !content.canScrollVertically(1)) {
            pullingDown = false;
        } else {
            return false;
        }
        dragging = true;
        dragStartY = y;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkStartDrag(ev.getY());
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                // Keeps receiving the gesture only while a pull could start.
                return state == STATE_IDLE && (refreshEnable || loadEnable);
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !checkStartDrag(ev.getY())) {
                    return true;
                }
                onDrag(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    onRelease();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * The header or footer follows half the finger's travel, up to twice its trigger distance.
     */
    private void onDrag(float y) {
        int threshold = getThreshold(pullingDown);
        int offsetMax = threshold * 2;
        int distance = (int) ((y - dragStartY) / 2);
        int offset = pullingDown ? Math.max(0, Math.min(distance, offsetMax)) : Math.max(0, Math.min(-distance, offsetMax));
        scrollTo(0, pullingDown ? -offset : offset);
        state = offset >= threshold && threshold > 0 ? STATE_READY : STATE_PULLING;
        if (pullingDown) {
            if (state == STATE_READY) {
                headerView.onRefreshReady(offset, offsetMax);
            } else {
                headerView.onRefreshBefore(offset, offsetMax);
            }
        } else {
            if (state == STATE_READY) {
                footerView.onLoadReady(state);
            } else {
                footerView.onLoadBefore(state);
            }
        }
    }

    /**
     * Past the trigger distance the header or footer stays out at that distance and the listener
     * is asked to refresh or load; otherwise it slides back.
     */
    private void onRelease() {
        int threshold = getThreshold(pullingDown);
        int offsetMax = threshold * 2;
        int offset = Math.abs(getOffset());
        if (state == STATE_READY) {
            state = STATE_LOADING;
            animateTo(pullingDown ? threshold : -threshold, null);
            if (pullingDown) {
                headerView.onRefreshing(offset, offsetMax);
                headerView.startAnim();
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            } else {
                footerView.onLoading(state);
                footerView.startAnim();
                if (refreshListener != null) {
                    refreshListener.onLoadMore();
                }
            }
        } else {
            state = STATE_IDLE;
            if (pullingDown) {
                headerView.onRefreshCancel(offset, offsetMax);
            } else {
                footerView.onLoadCancel(state);
            }
            animateTo(0, null);
        }
    }

    /**
     * Ends the refresh (down) or load-more (!down) in progress; a call for the other direction, or
     * with nothing in progress, is ignored.
     */
    private void finish(final boolean down, ILoadCompleteInfo info) {
        if (state != STATE_LOADING || pullingDown != down) {
            return;
        }
        state = STATE_COMPLETE;
        final int threshold = getThreshold(down);
        if (down) {
            headerView.onRefreshComplete(Math.abs(getOffset()), threshold * 2, info);
        } else {
            footerView.onLoadComplete(state, info);
        }
        boolean showMessage = !info.isSuccess() || info.getErrorMsg() != null;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animateTo(0, new Runnable() {
                    @Override
                    public void run() {
                        state = STATE_IDLE;
                        if (down) {
                            headerView.stopAnim();
                            headerView.onRefreshAfter(0, threshold * 2);
                        } else {
                            footerView.stopAnim();
                            footerView.onLoadAfter(state);
                        }
                    }
                });
            }
        }, showMessage ? MESSAGE_DURATION : 0);
    }

    /**
     * Slides to the given offset (see getOffset), then runs end if given.
     */
    private void animateTo(int offset, final Runnable end) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(getOffset(), offset);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, -(Integer) animation.getAnimatedValue());
            }
        });
        if (end != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        end.run();
                    }
                }
            });
        }
        animator.start();
    }

    private static class LoadCompleteInfo implements ILoadCompleteInfo {
        private final boolean success;
        private final String errorMsg;

        LoadCompleteInfo(boolean success, String errorMsg) {
            this.success = success;
            this.errorMsg = errorMsg;
        }

        @Override
        public boolean isSuccess() {
            return success;
        }

        @Override
        public String getErrorMsg() {
            return errorMsg;
        }
    }
}
