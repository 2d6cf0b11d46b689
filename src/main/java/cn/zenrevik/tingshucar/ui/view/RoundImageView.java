package cn.zenrevik.tingshucar.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can clip its image to a circle (the largest one centred in the view).
 */
public class RoundImageView extends ImageView {

    private boolean roundImage;
    private final Path clipPath = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * true clips the image to a circle, false draws it as a plain ImageView.
     */
    public void needRoundImage(boolean round) {
        if (roundImage != round) {
            roundImage = round;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!roundImage) {
            super.onDraw(canvas);
            return;
        }
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
