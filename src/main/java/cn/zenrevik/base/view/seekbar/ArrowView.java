/*
 * Draws a small filled triangle pointing down, for use with the seekbar. The size is fixed at 12
 * by 7 dp, converted with SizeUtils.dp2px, and the path is built once in the constructor. The path
 * runs from the top-left corner to the top-right corner and then to the bottom centre. onMeasure
 * ignores the parent's specs and always reports that size.
 */
package cn.zenrevik.base.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ArrowView extends View {

    private final int mWidth;
    private final int mHeight;

    private final Paint mPaint;
    private final Path mPath;

    public ArrowView(Context context) {
        this(context, null);
    }

    public ArrowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mWidth = SizeUtils.dp2px(context, 12);
        mHeight = SizeUtils.dp2px(context, 7);
        mPath = new Path();
        mPath.moveTo(0, 0);
        mPath.lineTo(mWidth, 0);
        mPath.lineTo(mWidth / 2f, mHeight);
        mPath.close();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Paint's default style is FILL, so the triangle is filled; this stroke width does not
        // change a filled path.
        mPaint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Package-private colour setter; invalidate makes onDraw repaint the triangle with the new
     * colour.
     */
    void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }
}
