/*
 * Listener for SkipTimeSeekBar with two seeking callbacks that carry SkipTimeSeekParams and four
 * touch callbacks that receive the bar itself.
 */
package cn.zenrevik.base.view.seekbar;

/**
 * 滑动监听
 */
public interface OnSkiptimeChangeListener {
    void onStartSeeking(SkipTimeSeekParams seekParams);

    void onStartTrackingTouch(SkipTimeSeekBar skipTimeSeekBar);

    void onStopETrackingTouch(SkipTimeSeekBar skipTimeSeekBar);

    void onEndStartTrackingTouch(SkipTimeSeekBar skipTimeSeekBar);

    void onStopSTrackingTouch(SkipTimeSeekBar skipTimeSeekBar);

    void onEndSeeking(SkipTimeSeekParams seekParams);
}
