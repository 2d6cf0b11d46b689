/*
 * Extends the platform SeekBar so that one OnSeekChangeListener gets touch start and stop, plus a
 * SeekParams built by collectParams for every progress change. Each SeekParams holds the progress,
 * its fraction of max, its text and the thumb's x position. Setting a listener installs a wrapping
 * platform listener, and setting null removes it.
 */
package cn.zenrevik.base.view.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that reports to an OnSeekChangeListener with SeekParams.
 */
public class IndicatorSeekBar extends SeekBar {

    private OnSeekChangeListener seekChangeListener;

    public IndicatorSeekBar(Context context) {
        super(context);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any listener set before; null stops the callbacks.
     */
    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        seekChangeListener = listener;
        if (listener == null) {
            setOnSeekBarChangeListener(null);
            return;
        }
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads the field on each callback; it is non-null here because setting a null
                // listener also removes this wrapper.
                seekChangeListener.onSeeking(collectParams(progress, fromUser));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekChangeListener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekChangeListener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    /**
     * progressFloat is the share of max (0 to 1); thumbPosition is the thumb centre in pixels from
     * the left edge of this view.
     */
    private SeekParams collectParams(int progress, boolean fromUser) {
        SeekParams params = new SeekParams(this);
        params.progress = progress;
        // A max of 0 gives 0 rather than dividing by zero; progress 30 of max 120 gives 0.25.
        params.progressFloat = getMax() > 0 ? (float) progress / getMax() : 0f;
        params.fromUser = fromUser;
        params.text = String.valueOf(progress);
        // With 10 px padding on each side and a width of 220, the track is 200 px, so 0.25 gives
        // 10 + 50 = 60; the int cast truncates.
        params.thumbPosition = getPaddingLeft()
                + (int) (params.progressFloat * (getWidth() - getPaddingLeft() - getPaddingRight()));
        return params;
    }
}
