/*
 * A Glide bitmap transformation that rounds a chosen subset of an image's four corners with one
 * fixed radius. transform hands the work to roundedCorners, which converts the input to an
 * ARGB_8888 copy if needed, takes a same-sized result bitmap from the pool and has
 * BitmapUtils.getRoundedCornerBitmap draw into it. equals and updateDiskCacheKey both take the
 * radius and all four corner flags into account, so Glide can tell differently configured
 * instances apart when it caches results.
 */
package cn.zenrevik.base.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import cn.zenrevik.base.imageloader.glide.KwBitmapTransFormation;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class GlideRoundCorners extends KwBitmapTransFormation {
    private static final String ID = "cn.zenrevik.base.util.GlideRoundCorners";
    /**
     * The ID is encoded once with the inherited CHARSET constant, and these bytes go first into
     * every disk cache key.
     */
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    private final int roundingRadius;
    private final boolean topLeft,topRight,bottomLeft,bottomRight;

    public GlideRoundCorners(int roundingRadius, boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        // Preconditions.checkArgument throws IllegalArgumentException, so a zero or negative
        // radius fails here when the object is built, not later when an image is transformed.
        Preconditions.checkArgument(roundingRadius > 0, "GlideRoundCorners must be greater than 0.");
        this.roundingRadius = roundingRadius;
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }

    private static Bitmap getAlphaSafeBitmap(@NonNull BitmapPool pool,
                                             @NonNull Bitmap maybeAlphaSafe) {
        // Returns the input itself when it already has the safe config; otherwise it draws the
        // input at the origin into a pooled bitmap of the same size, which the caller must give
        // back to the pool.
        Bitmap.Config safeConfig = getAlphaSafeConfig(maybeAlphaSafe);
        if (safeConfig.equals(maybeAlphaSafe.getConfig())) {
            return maybeAlphaSafe;
        }

        Bitmap argbBitmap = pool.get(maybeAlphaSafe.getWidth(), maybeAlphaSafe.getHeight(), safeConfig);
        new Canvas(argbBitmap).drawBitmap(maybeAlphaSafe, 0, 0, (Paint) null);
        return argbBitmap;
    }

    private static Bitmap.Config getAlphaSafeConfig(@NonNull Bitmap inBitmap) {
        // The input bitmap is not consulted: the answer is ARGB_8888 in every case, a config that
        // carries an alpha channel.
        return Bitmap.Config.ARGB_8888;
    }

    public static Bitmap roundedCorners(@NonNull BitmapPool pool, @NonNull Bitmap inBitmap,
                                        int roundingRadius,boolean topLeft,boolean topRight,boolean bottomLeft,boolean bottomRight) {
        Preconditions.checkArgument(roundingRadius > 0, "roundingRadius must be greater than 0.");

        Bitmap.Config safeConfig = getAlphaSafeConfig(inBitmap);
        Bitmap toTransform = getAlphaSafeBitmap(pool, inBitmap);
        // The result takes the input's width and height, so the outWidth and outHeight given to
        // transform do not change the output size.
        Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), safeConfig);
        // A bitmap reused from the pool may come back with alpha switched off, so it is switched
        // on explicitly before drawing into it.
        result.setHasAlpha(true);
        BitmapUtils.getRoundedCornerBitmap(toTransform,result,roundingRadius,topLeft,topRight,bottomLeft,bottomRight);

        // return the intermediate copy to the pool
        if (!toTransform.equals(inBitmap)) {
            pool.put(toTransform);
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Null and objects of any other type are unequal; two instances match only when the radius
        // and all four corner flags agree.
        if (o instanceof GlideRoundCorners) {
            GlideRoundCorners other = (GlideRoundCorners) o;
            return roundingRadius == other.roundingRadius && topLeft == other.topLeft
                    && topRight == other.topRight && bottomLeft == other.bottomLeft && bottomRight == other.bottomRight;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the class ID with the radius, so equal transformations hash alike, as equals requires.
        return Util.hashCode(
                ID.hashCode(), Util.hashCode(roundingRadius));
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap inBitmap, int outWidth,
                               int outHeight) {
        // outWidth and outHeight are not passed on; the rounding depends only on the fields set in
        // the constructor.
        return roundedCorners(pool, inBitmap, roundingRadius, topLeft,topRight,bottomLeft,bottomRight);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The radius follows the ID as 4 big-endian bytes, e.g. radius 12 gives 00 00 00 0C, then
        // one byte per corner flag. Different radii or corners therefore get different disk cache keys.
        byte[] radiusData = ByteBuffer.allocate(4).putInt(roundingRadius).array();
        messageDigest.update(radiusData);
        messageDigest.update(new byte[]{(byte) (topLeft ? 1 : 0), (byte) (topRight ? 1 : 0),
                (byte) (bottomLeft ? 1 : 0), (byte) (bottomRight ? 1 : 0)});
    }
}
