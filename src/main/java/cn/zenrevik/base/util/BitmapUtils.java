package cn.zenrevik.base.util;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import cn.zenrevik.base.image.Utils;

import com.zenrevik.tskit.log.LogMgr;

import java.io.FileDescriptor;

/**
 * Bitmap 相关的操作工具类
 */
public class BitmapUtils {

	/**
	 * 判断一个bitmap是否已经被回收，
	 *
	 * @param bitmap
	 *            传入bitmap对象，可以为null
	 * @return 这个bitmap已经被回收了，返回true， 这个bitmap是null，或者已经被回收了，返回true
	 */
	public static boolean bitmapIsRecycled(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled())
			return true;
		else
			return false;
	}

	/**
	 * 计算 Bitmap 的缩放比例
	 *
	 * @param options
	 *            传入得到的Bitmap的Options选项
	 * @param reqWidth
	 *            想要得到Bitmap的宽
	 * @param reqHeight
	 *            想要得到Bitmap的高
	 * @return bitmap 的裁剪尺寸个数。如为2，说明返回的bitmap宽高都是原始的一半，总像素数为原始的1／4。
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Sampling only kicks in when the source is larger than the request in at least one
		// dimension. Otherwise the image decodes at full size (1).
		if (height > reqHeight || width > reqWidth) {

			// Working from half sizes makes the loop stop while both sampled sides still exceed
			// the request. For example, 4000x3000 into 500x500 gives halves 2000x1500, and the
			// loop moves 1 -> 2 -> 4, stopping because 1500/4 = 375 is not above 500.
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}

			// 为减少内存占用，将内存尺寸大小控制在准备显示尺寸的2倍左右。
			long pixels = (long) width * height / ((long) inSampleSize * inSampleSize);
			// The budget is twice the requested pixel count. The pixel estimate is divided by the
			// square of the current sample size and then quartered per extra doubling. Continuing
			// the example: 12,000,000/16 = 750,000 against a budget of 500,000 gives 8.
			long pixelsDest = reqWidth * reqHeight * 2;
			while (pixels > pixelsDest) {
				inSampleSize *= 2;
				pixels /= 4;
			}
		}
		LogMgr.info("内存", "option size:" + inSampleSize);
		return inSampleSize;
	}

	/**
	 * 从 Bitmap 的FileDescriptor加载Bitmap
	 *
	 * @param fd
	 *            bitmap的FileDescriptor
	 * @param reqWidth
	 *            Bitmap期望宽
	 * @param reqHeight
	 *            Bitmap期望高
	 * @return
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fd,
			int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth/outHeight and returns no bitmap. The sample size is
		// computed from those values.
		options.inJustDecodeBounds = true;
		if (!Utils.useDefaultBitmapConfig()) {
			// ARGB_4444 uses half the bytes per pixel of ARGB_8888. It applies only when the
			// default config is turned off.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
		BitmapFactory.decodeFileDescriptor(fd, null, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		// This must be reset before the second decode, or that decode also returns no bitmap.
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFileDescriptor(fd, null, options);
	}

	public static Bitmap decodeSampledBitmapFromFile(String filename,
			int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (!Utils.useDefaultBitmapConfig()) {
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
		return decodeSampledBitmapFromFile(filename, reqWidth, reqHeight,
				options);
	}

	/**
	 * 从 bitmap 的文件绝对路径加载Bitmap
	 *
	 * @param filename
	 *            bitmap的文件绝对路径
	 * @param reqWidth
	 *            Bitmap期望宽
	 * @param reqHeight
	 *            Bitmap期望高
	 * @return
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename,
			int reqWidth, int reqHeight, BitmapFactory.Options options) {
		// 先读取尺寸，再按期望宽高采样加载
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res,
			int resId, int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Same two-pass pattern as the descriptor variant: bounds first, then a sampled decode.
		options.inJustDecodeBounds = true;
		if (!Utils.useDefaultBitmapConfig()) {
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * 计算 Bitmap 占用的内存空间
	 *
	 * @return the calculated bitmap size, in bytes
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static int getBitmapSize(BitmapDrawable drawable) {
		Bitmap bitmap = drawable.getBitmap();

		// Checked newest first. getAllocationByteCount covers the whole backing buffer, which can
		// exceed the visible pixels when a bitmap is reused. The last fallback computes row bytes
		// times height.
		if (Utils.hasKitKat()) {
			return bitmap.getAllocationByteCount();
		}
		if (Utils.hasHoneycombMR1()) {
			return bitmap.getByteCount();
		}
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Draws a coverage mask into output, then uses SRC_IN to keep bitmap pixels only where the
	 * mask is opaque. The mask must be drawn before the bitmap. The bitmap is drawn at 0,0 without
	 * scaling.
	 */
	public static void getRoundedCornerBitmap(Bitmap bitmap, Bitmap output,
			int pixels, boolean topLeftCorner, boolean topRightCorner,
			boolean bottomLeftCorner, boolean bottomRightCorner) {

		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final RectF rectF = new RectF(0, 0, output.getWidth(),
				output.getHeight());

		Rect rect = new Rect();

		paint.setColor(Color.BLACK);
		paint.setAlpha(255);
		paint.setAntiAlias(true);
		// Clears output to fully transparent so everything outside the mask is dropped by SRC_IN.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		// A corner flagged false is filled with a square of side pixels, which turns that rounded
		// corner back into a sharp one.
		if (!topLeftCorner) {
			rect.set(0, 0, pixels, pixels);
			canvas.drawRect(rect, paint);
		}

		if (!topRightCorner) {
			rect.set(output.getWidth() - pixels, 0, output.getWidth(), pixels);
			canvas.drawRect(rect, paint);
		}

		if (!bottomLeftCorner) {
			rect.set(0, output.getHeight() - pixels, pixels, output.getHeight());
			canvas.drawRect(rect, paint);
		}

		if (!bottomRightCorner) {
			rect.set(output.getWidth() - pixels, output.getHeight() - pixels,
					output.getWidth(), output.getHeight());
			canvas.drawRect(rect, paint);
		}

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		// Detaches output from the canvas once drawing is done.
		canvas.setBitmap(null);
	}


}
