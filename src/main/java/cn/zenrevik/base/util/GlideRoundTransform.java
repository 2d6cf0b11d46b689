package cn.zenrevik.base.util;

import android.content.Context;

/**
 * Rounds all four corners; the GlideRoundCorners form used by the list covers and avatars.
 */
public class GlideRoundTransform extends GlideRoundCorners {

    /**
     * @param roundingRadius corner radius in pixels
     */
    public GlideRoundTransform(Context context, int roundingRadius) {
        super(roundingRadius, true, true, true, true);
    }
}
