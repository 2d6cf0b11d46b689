/*
 * Mutable holder passed to OnSeekChangeListener.onSeeking, with public fields for progress, text
 * and thumb position.
 */
package cn.zenrevik.base.view.seekbar;

/**
 * 滑动参数
 */
public class SeekParams {
    /**
     * 控件
     */
    public IndicatorSeekBar seekBar;
    /**
     * 进度
     */
    public int progress;
    /**
     * 进度
     */
    public float progressFloat;
    /**
     * 是否用户触发
     */
    public boolean fromUser;
    /**
     * 显示信息
     */
    public String text;
    /**
     * thumb位置
     */
    public int thumbPosition;

    /**
     * Package-private, so only this package can create it; it sets just seekBar, and the rest keep
     * Java defaults until the caller fills them.
     */
    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
