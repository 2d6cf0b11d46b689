/*
 * Static helpers for image loading and view display, with no instances. blurThumbnail shrinks a
 * bitmap, copies its pixels into an int array, then runs boxBlur twice: first along rows into a
 * temp array, then along columns back into the first array, which becomes the new bitmap.
 */
package cn.zenrevik.base.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.zenrevik.base.App;
import cn.zenrevik.base.imageloader.glide.KwGlideUrl;

/**
 * 图片与View显示相关的工具方法
 */
public class Utils {

    /**
     * 模糊图缩小的倍数
     */
    private static final int BLUR_SCALE = 8;

    /**
     * 模糊半径（缩小后的像素）
     */
    private static final int BLUR_RADIUS = 4;

    private Utils() {
    }

    /**
     * 是否使用默认的ARGB_8888解码；低内存设备返回false，解码改用省一半内存的ARGB_4444
     */
    public static boolean useDefaultBitmapConfig() {
        // Without an ActivityManager the full ARGB_8888 decoding is kept.
        ActivityManager am = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        return am == null || !am.isLowRamDevice();
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * 空地址返回null，交给Glide显示fallback图
     */
    public static KwGlideUrl createGlideUrl(String url) {
        // An empty string is handled the same as null.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return new KwGlideUrl(url);
    }

    /**
     * 生成模糊的缩略图（原图缩小BLUR_SCALE倍后做横竖两遍均值模糊），原图不变
     */
    public static Bitmap blurThumbnail(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        // Integer division, kept at least 1 px: a 100x30 source gives 12x3, and a 5x5 source gives
        // 1x1 instead of an empty size.
        int width = Math.max(1, source.getWidth() / BLUR_SCALE);
        int height = Math.max(1, source.getHeight() / BLUR_SCALE);
        // The last argument turns on filtering, so the shrunken pixels are smoothed rather than
        // simply skipped.
        Bitmap thumb = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        thumb.getPixels(pixels, 0, width, 0, 0, width, height);
        // createScaledBitmap can hand back the source itself when the size does not change, for
        // example a 1x1 source. This check keeps the caller's bitmap from being recycled.
        if (thumb != source) {
            thumb.recycle();
        }
        int[] temp = new int[pixels.length];
        // Row pass: each line is width pixels long with step 1, and there are height lines, each
        // starting width apart.
        boxBlur(pixels, temp, width, height, 1, width);
        // Column pass with the roles swapped: each line is height long with step width, and there
        // are width lines starting 1 apart. It writes back into pixels, so pixels holds the final
        // result.
        boxBlur(temp, pixels, height, width, width, 1);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * 沿一个方向做均值模糊：lines条线，每条length个像素，step为线内相邻像素的下标差，
     * lineStep为相邻两条线起点的下标差；窗口在边缘处截断
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // Near an edge the window shrinks. With radius 4 and length 10, i=1 averages
                // indexes 0 to 5 (6 pixels), while i=5 averages 1 to 9 (9 pixels).
                int from = Math.max(0, i - BLUR_RADIUS);
                int to = Math.min(length - 1, i + BLUR_RADIUS);
                for (int j = from; j <= to; j++) {
                    int c = in[start + j * step];
                    // The unsigned shift keeps alpha from sign-extending when the top bit is set.
                    // Each channel is summed on its own.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    count++;
                }
                // Each average is at most 255, so the shifted channels do not overlap. Integer
                // division rounds down.
                out[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static void showView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * 设置TextView下方的图片，其他三个方向不变；resId为-1时去掉下方图片
     */
    public static void setBottomDrawable(TextView textView, int resId) {
        Drawable[] drawables = textView.getCompoundDrawables();
        // Resources.getDrawable(int) resolves the drawable without a theme.
        Drawable bottom = resId == -1 ? null : textView.getResources().getDrawable(resId);
        // The compound drawable array is ordered left, top, right, bottom. Only index 3 is
        // replaced.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], bottom);
    }
}
