/*
 * Draws a vertical scroll bar: a rounded track filling the padded area and a rounded thumb shifted
 * down by mThumbOffset. A bound IScrollBarBindView, set with setParentView, pushes state in.
 * setScrollBarHeight sizes the thumb from the visible fraction and stores the scale from track
 * pixels to scroll range, and scrollToFollowParent moves the thumb. Dragging the thumb works the
 * other way: each move's pixel delta is scaled by that ratio and passed to scrollTarget, split
 * into delayed chunks when large. Dragging never changes mThumbOffset itself; it changes only when
 * scrollToFollowParent is called back.
 */
package cn.zenrevik.base.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.zenrevik.tingshucar.R;

public class CommonScrollBar extends View {
    public interface IScrollBarBindView {
        void scrollTarget(float targetX);

    }

    private Paint mTrackPaint;
    private RectF mBgRect;
    private Paint mThumbPaint;
    /**
     * Thumb height in pixels; it is 300 until setScrollBarHeight resizes it, and there it is
     * floored at MIN_THUMB_HEIGHT.
     */
    private float mThumbHeight;
    private int mThumbOffset = 0; // 和父View之间的偏移
    private float mLastTouchY; // 更新thumb的touch起始位置

    /**
     * Smallest thumb height setScrollBarHeight allows, so a tiny visible fraction still draws a
     * thumb.
     */
    private float MIN_THUMB_HEIGHT = 3;
    private RectF mThumbRect;
    // 指示父总范围/extent 和本控件的对应
    private float mRatioExtAndRange = 1;
    private boolean isThumbTouch = false;
    /**
     * Scroll-range pixels per track pixel, set by setScrollBarHeight; e.g. a range of 6000 on a
     * 300 px track gives 20, so a 10 px drag scrolls 200.
     */
    private float mRatioWithRange = 1;
    private IScrollBarBindView mScrollBindView;
    /**
     * Height in pixels of the touch band isTouchThumb uses when the thumb is no taller than this.
     */
    private int mMinTouchSize = 80;
    /**
     * Largest amount handed to scrollTarget in one call while dragging; larger moves are split in
     * onTouchEvent.
     */
    private int MAX_SCROLL_DISTANCE = 6000;

    public CommonScrollBar(Context context) {
        super(context);
        mThumbHeight = 300;
        initialize(context, null);
    }

    public CommonScrollBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mThumbHeight = 300;
        initialize(context, attrs);
    }

    public CommonScrollBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mThumbHeight = 300;
        initialize(context, attrs);
    }


    private void initialize(Context context, AttributeSet attrs) {
        int trackColor = context.getResources().getColor(R.color.color_list_bg);
        int thumbColor = context.getResources().getColor(R.color.text_color_highlight);
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CommonScrollBar);
            // 样式属性下标: 6 为轨道颜色, 4 为滑块颜色
            trackColor = attributes.getColor(6, context.getResources().getColor(R.color.color_list_bg));
            thumbColor = attributes.getColor(4, context.getResources().getColor(R.color.text_color_highlight));
            attributes.recycle();
        }

        mBgRect = new RectF();
        mThumbRect = new RectF();

        mTrackPaint = new Paint();
        mTrackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTrackPaint.setColor(trackColor);
        mTrackPaint.setStrokeWidth(1);

        mThumbPaint = new Paint();
        mThumbPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mThumbPaint.setColor(thumbColor);
        mThumbPaint.setStrokeWidth(1);


    }

    /**
     * Converts touchY to track coordinates by removing the top padding, then tests it against the
     * thumb span. A thumb of 80 px or less gets an 80 px band centred on it: with offset 100 and
     * height 20 the centre is 110, so touches from 70 to 150 count.
     */
    public boolean isTouchThumb(float touchY) {
        touchY -= getPaddingTop();
        if (mThumbHeight > mMinTouchSize) {
            return touchY >= mThumbOffset && touchY <= mThumbOffset + mThumbHeight;
        } else { // thumb高度过小，需要扩大响应范围
            float halfMin = mMinTouchSize / 2f;
            float mid = mThumbOffset + mThumbHeight / 2;
            return touchY >= mid - halfMin && touchY <= mid + halfMin;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track is drawn in unshifted coordinates; the translate then moves only the thumb,
        // whose rect starts at the top padding, down by mThumbOffset.
        canvas.drawRoundRect(mBgRect, 13f, 13f, mTrackPaint);
        canvas.translate(0f, (float) mThumbOffset);
        canvas.drawRoundRect(mThumbRect, 13f, 13f, mThumbPaint);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both rects are rebuilt on every measure, with a half-pixel inset from the side paddings.
        // The thumb keeps its current mThumbHeight and starts at the top padding, because its
        // position comes from the canvas translate in onDraw.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float l = getMeasuredWidth() - getPaddingEnd() - 0.5f,  //right
                g = getPaddingStart() + 0.5f;    //left
        mThumbRect = new RectF(g, getPaddingTop(), l, mThumbHeight + getPaddingTop());
        mBgRect = new RectF(g, getPaddingTop(), l, getMeasuredHeight() - getPaddingBottom());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the view keeps receiving the gesture after ACTION_DOWN even when
        // the touch misses the thumb; moves are then ignored because isThumbTouch is false.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (isTouchThumb(event.getY())) {
                    isThumbTouch = true;
                } else {
                    isThumbTouch = false;
                }
                // Recorded on every down so the first move measures its delta from here.
                mLastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // setParentView must have run before a thumb drag, as mScrollBindView is called
                // here without a null check.
                if (isThumbTouch) {
                    // Delta since the last event in this view's pixels; a positive value means
                    // dragging down.
                    float targetOffset = event.getY() - mLastTouchY;
                    // 处理trag offset超cmeasuredheight
                    if (mThumbOffset + targetOffset + mThumbHeight > getMeasuredHeight()) {
                        // Limits a downward drag so the thumb's bottom would not pass the measured
                        // height; e.g. height 600, offset 250, thumb 300 and a 100 px move gives
                        // 50.
                        targetOffset = getMeasuredHeight() - mThumbOffset - mThumbHeight;
                    }

                    // 统一逻辑 targetoffset缩放为总可用范围转换
                    targetOffset = mRatioWithRange * targetOffset;

                    // Updated before scrolling, so the next move is measured from this event even
                    // though the thumb moves only when the bound view reports back.
                    mLastTouchY = event.getY();
                    // Large deltas are split: e.g. 13000 gives steps 2 and direction 1, so two
                    // 6000 scrolls are posted 0 and 20 ms later and the remaining 1000 is scrolled
                    // at once, ahead of them.
                    if (Math.abs(targetOffset) > MAX_SCROLL_DISTANCE) {
                        final int steps = Math.abs((int) (targetOffset / MAX_SCROLL_DISTANCE));
                        final int direction = targetOffset >= 0 ? 1 : -1;
                        for (int i = 0; i < steps; i++) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mScrollBindView.scrollTarget(MAX_SCROLL_DISTANCE * direction);
                                }
                            }, i * 20);
                        }
                        mScrollBindView.scrollTarget(targetOffset - direction * MAX_SCROLL_DISTANCE * steps);
                    } else {
                        mScrollBindView.scrollTarget(targetOffset);
                    }

                }
                break;
            case MotionEvent.ACTION_UP:
            // Up, cancel and any other action end the drag and clear the anchor.
            default:
                mLastTouchY = 0;
                isThumbTouch = false;
                break;
        }
        return true;
    }

    // update滚动位置
    public void scrollToFollowParent(int offset) {
        // offset is in track pixels below the top padding; only the stored value changes, and the
        // redraw applies it through the canvas translate.
        mThumbOffset = offset;
        invalidate();
    }

    public void setParentView(IScrollBarBindView scrollBindView) {
        mScrollBindView = scrollBindView;
    }

    // childExtend:父child范围/extent rangeExtend: offsetX的范围/extent
    public void setScrollBarHeight(float childExtend, int rangeExtend) {
        // childExtend is the visible fraction, extent / range. Nothing is done when it equals the
        // last value, so a changed rangeExtend alone leaves mRatioWithRange as it was. E.g.
        // fraction 0.25 on a 400 px track gives a 100 px thumb, and a range of 2000 gives a ratio
        // of 5.
        if (mRatioExtAndRange != childExtend) {
            mRatioExtAndRange = childExtend;
            int tracksize = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            mThumbHeight = (int) (childExtend * tracksize);
            if (mThumbHeight < MIN_THUMB_HEIGHT) {
                mThumbHeight = MIN_THUMB_HEIGHT;
            }
            // Only the bottom moves; the top stays where onMeasure put it.
            mThumbRect.bottom = mThumbRect.top + mThumbHeight;
            mRatioWithRange = 1f * rangeExtend / tracksize;
            invalidate();
        }
    }

    /**
     * Colour setters take effect at the next draw, as neither calls invalidate.
     */
    public void setThumbColor(int color) {
        mThumbPaint.setColor(color);
    }

    public void setTrackColor(int color) {
        mTrackPaint.setColor(color);
    }
}
