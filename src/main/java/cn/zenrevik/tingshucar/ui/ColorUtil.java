/*
 * Singleton that tints drawables by giving every pixel one fixed colour while scaling its alpha.
 */
package cn.zenrevik.tingshucar.ui;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Des:颜色处理
 */
public class ColorUtil {

    private ColorMatrix colorMatrix;
    private static ColorUtil instance = new ColorUtil();

    private ColorUtil() {
    }

    private ColorMatrixColorFilter buildColorFilter(int colorFilter) {
        if (colorMatrix == null) {
            colorMatrix = new ColorMatrix();
        }
        float alphaValue = Color.alpha(colorFilter) / 255f;
        // The matrix zeros all colour inputs and puts the target channel in each offset column, so
        // the output RGB is constant, and alpha is multiplied by the target's alpha. For
        // 0x80FF0000 the result is pure red at 128/255, about half of each pixel's original
        // opacity.
        float[] array = {0, 0, 0, 0, Color.red(colorFilter),
                0, 0, 0, 0, Color.green(colorFilter),
                0, 0, 0, 0, Color.blue(colorFilter),
                0, 0, 0, alphaValue, 0f};


        colorMatrix.set(array);

        return new ColorMatrixColorFilter(colorMatrix);
    }

    public static ColorUtil getInstance(){
        return instance;
    }

    /**
     * 将背景图对应的色值设置到drawable 上
     */
    public void applyColorFilter(Drawable destDrawable, int colorTran) {
        if (destDrawable == null) {
            return;
        }

        ColorMatrixColorFilter colorMatrixColorFilter = buildColorFilter(colorTran);
        destDrawable.setColorFilter(colorMatrixColorFilter);

    }
}
