/*
 * Listener for IndicatorSeekBar that gets a SeekParams on each progress change and touch
 * start/stop events.
 */
package cn.zenrevik.base.view.seekbar;

/**
 * 滑动监听
 */
public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
