/*
 * Lays out a FrameLayout as a square. Its side is the parent-given width in portrait and the
 * height otherwise, and the children are measured against that square.
 */
package cn.zenrevik.base.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.zenrevik.base.util.DeviceUtils;

public class GridItem extends FrameLayout {

    public GridItem(Context context) {
        super(context);

    }

    public GridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 returns the spec's size for AT_MOST and EXACTLY, and 0 for
        // UNSPECIFIED.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);

        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        int measureSpec;
        // Choosing one side for both specs makes the item square, so a 300 by 200 slot gives 300
        // by 300 when vertical and 200 by 200 otherwise.
        if (DeviceUtils.isVertical()) {
            measureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        } else {
            measureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        }
        // FrameLayout's onMeasure measures the children and sets the final measured size again,
        // replacing the provisional size set above.
        super.onMeasure(measureSpec, measureSpec);
    }

}
