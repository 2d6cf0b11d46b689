/*
 * Callback that receives an array of colour ints and returns a boolean.
 */
package cn.zenrevik.base.view.seekbar;

import android.support.annotation.ColorInt;

public interface ColorCollector {
    boolean collectColors(@ColorInt int[] colors);
}
