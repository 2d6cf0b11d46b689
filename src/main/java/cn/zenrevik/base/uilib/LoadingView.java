package cn.zenrevik.base.uilib;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Loading image whose drawable (android:src) is a frame animation; the methods below run it.
 */
public class LoadingView extends ImageView {

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null when the drawable is not an AnimationDrawable; the methods below then do nothing.
     */
    private AnimationDrawable getFrameAnimation() {
        Drawable drawable = getDrawable();
        return drawable instanceof AnimationDrawable ? (AnimationDrawable) drawable : null;
    }

    public boolean isRunning() {
        AnimationDrawable animation = getFrameAnimation();
        return animation != null && animation.isRunning();
    }

    public void startAnimation() {
        AnimationDrawable animation = getFrameAnimation();
        if (animation != null) {
            animation.setOneShot(false);
            animation.start();
        }
    }

    public void endAnimation() {
        AnimationDrawable animation = getFrameAnimation();
        if (animation != null) {
            animation.stop();
        }
    }
}
