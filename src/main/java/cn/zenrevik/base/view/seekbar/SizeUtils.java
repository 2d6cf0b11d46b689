package cn.zenrevik.base.view.seekbar;

import android.content.Context;

public class SizeUtils {

    private SizeUtils() {
    }

    /**
     * Rounds to the nearest pixel: 7 dp at density 1.5 gives 10.5 + 0.5, which is 11 px.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
