/*
 * Shows a splash image ad on an Activity, with the picture in a centre view and a blurred copy
 * filling the background, both clickable. show decodes the image from its local cache file at a
 * device-sized bound, or loads it through Glide and saves the result under a DirUtils directory,
 * then logs view and impression tracking and reports the display time through the callback. A skip
 * button appears after skipStartSec and counts down to delaySec. onDestroy drops the Activity and
 * callbacks and recycles the decoded bitmaps.
 */
package cn.zenrevik.tingshucar.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.image.Utils;
import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwGlideUrl;
import cn.zenrevik.base.imageloader.glide.KwTarget;
import cn.zenrevik.base.imageloader.glide.KwTransition;
import cn.zenrevik.base.util.BitmapUtils;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ad.entity.AdImgEntity;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AdImgCtrl {

    private final TextView skipView;
    private final ImageView bgView, centreView;
    private Bitmap adBitmap, blurredBitmap; //广告图bitmap
    private Activity activity;
    private TencentAdController.IAdCallback callback;
    private TencentAdController.IAdCallbackError errorCallback;
    private Handler handler;
    private View labelView;

    /**
     * Private so instances come through create; views are looked up once here, so the Activity's
     * layout must already be set.
     */
    private AdImgCtrl(Activity activity, TencentAdController.IAdCallback callback, TencentAdController.IAdCallbackError errorCallback) {
        this.activity = activity;
        this.callback = callback;
        this.errorCallback = errorCallback;
        bgView = activity.findViewById(R.id.welcome_ad_bg);
        centreView = activity.findViewById(R.id.welcome_ad_centre);
        skipView = activity.findViewById(R.id.welcome_ad_skip);
        labelView = activity.findViewById(R.id.ad_lebal);
    }

    /**
     * Two-pass decode: the bounds-only pass fills in the image size, calculateInSampleSize
     * compares it with the requested size, and the second pass decodes at that sample size.
     * Returns null when no cache file exists for the URL.
     */
    public static Bitmap decodeAdBitmap(String url, int reqWidth, int reqHeight) {
        String cachePath = TencentAdController.getCachePath(url);
        if (!new File(cachePath).exists()){
            return null;
        }
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(cachePath, ops);
        ops.inJustDecodeBounds = false;
        ops.inSampleSize = BitmapUtils.calculateInSampleSize(ops, reqWidth, reqHeight);
        ops.inPurgeable = true;
        ops.inInputShareable = true;
        bitmap = BitmapFactory.decodeFile(cachePath, ops);
        return bitmap;
    }

    public static AdImgCtrl create(Activity activity, TencentAdController.IAdCallback callback, TencentAdController.IAdCallbackError errorCallback) {
        return new AdImgCtrl(activity, callback, errorCallback);
    }

    /**
     * Posts a runnable that reposts itself every 1000 ms and shows the remaining seconds; for a
     * countdown of 3 the text reads 3, 2, 1, 0 and then stops, and a zero or negative countdown is
     * shown once.
     */
    private void startCountdown(int countdown) {
        //跳过广告小功能
        handler = new Handler();
        handler.post(new Runnable() {
            int count = countdown;

            @Override
            public void run() {
                skipView.setText("跳过广告 " + count + "s");
                if (count > 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    handler.removeCallbacks(this);
                }
                count--;
            }
        });
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to the DirUtils path for 20 joined directly with
     * fileName, so that path has to end in a separator; IO failures are only printed.
     */
    public static void saveBitmap(Bitmap bitmap,String fileName){
        String wantedPath= DirUtils.getDirPath(20);
        FileOutputStream out=null;
        try {
            File file=new File(wantedPath+fileName);
            out=new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs action=<action> when an action is given, otherwise an empty entry, with the URL passed
     * as the log tag.
     */
    private void logAction(String trackUrl, String action) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(action)) {
            builder.append("action=").append(action);
        }
        AdserviceLogMgr.addLog(trackUrl, builder.toString());
    }

    /**
     * Converts seconds to milliseconds for onAdProgress; 5 becomes 5000.
     */
    private void notifyDelay(int delay) {
        if (callback != null) {
            callback.onAdProgress(delay * 1000);
        }
    }

    /**
     * Returns at once after onDestroy has cleared the Activity.
     */
    public void show(final AdImgEntity entity) {
        if (activity == null) {
            return;
        }
        bgView.setVisibility(View.VISIBLE);
        centreView.setVisibility(View.VISIBLE);
        labelView.setVisibility(View.VISIBLE);

        final String clickUrl = entity.clickUrl;
        final String clickName = entity.clickPicUrl;
        final String clickLog = entity.clickLogUrl;
        final String clickThird = entity.clickThirdUrl;
        // One listener for both image views: it passes the click URL and picture URL to onAdError,
        // then logs the click and third-party tracking with no action.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onAdError(clickUrl, clickName);
                }
                logAction(clickLog, null);
                logAction(clickThird, null);
            }
        };
        centreView.setOnClickListener(clickListener);
        bgView.setOnClickListener(clickListener);


        final String trackUrl = entity.trackUrl;
        final String impressUrl = entity.impressUrl;

        /* 跳过按钮的点击事件 */
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping is reported through onAdReady and logged under the track URL with
                // action skip.
                if (callback != null) {
                    callback.onAdReady();
                }
                logAction(trackUrl, "skip");
            }
        });
        int skipStartSec = entity.skipStartSec;
        final int delaySec = entity.delaySec;
        // The countdown covers only the time left after the button appears: with delaySec 5 and
        // skipStartSec 2, the button shows at 2000 ms and counts 3, 2, 1, 0.
        int countDown = delaySec - skipStartSec;
        MessageManager.getInstance().runDelayed(skipStartSec * 1000, new MessageManager.Runner() {
            @Override
            public void call() {
                skipView.setVisibility(View.VISIBLE);
                startCountdown(countDown);
            }
        });

        String url = null;
        int width = 0;
        int height = 0;
        // Both orientations use the same URL and decode to a square bound: screen width when
        // vertical, screen height otherwise.
        if (DeviceUtils.isVertical()) {
            url = entity.imageUrl;
            width = DeviceUtils.WIDTH;
            height = DeviceUtils.WIDTH;
        } else {
            url = entity.imageUrl;
            width = DeviceUtils.HEIGHT;
            height = DeviceUtils.HEIGHT;
        }
        adBitmap = decodeAdBitmap(url,width,height);
        // With a cached decode, tracking and the delay callback fire right away.
        if (adBitmap != null ){
            centreView.setImageBitmap(adBitmap);
            blurredBitmap = Utils.blurThumbnail(adBitmap);
            bgView.setImageBitmap(blurredBitmap);
            logAction(trackUrl, "view");
            logAction(impressUrl, null);
            notifyDelay(delaySec);
        }else{
            // Without a cache file, the Glide load fills the same views and fires the same
            // tracking once ready, then saves the bitmap under the URL's file name; a failed load
            // goes to errorCallback.
            KwGlideUrl glideUrl = Utils.createGlideUrl(entity.imageUrl);
            final String fileName = KwFileUtils.getFileName(entity.imageUrl);
            GlideUtils.with(activity)
                    .asBitmap()
                    .load(glideUrl)
                    .into(new KwTarget<Bitmap>() {
                               @Override
                               public void onResourceReady(@NonNull final Bitmap res, @Nullable KwTransition<? super Bitmap> transition) {
                                   //广告中间图片
                                   centreView.setImageBitmap(res);
                                   //广告模糊背景图
                                   blurredBitmap = Utils.blurThumbnail(res);
                                   bgView.setImageBitmap(blurredBitmap);
                                   //广告开屏图片曝光上报
                                   logAction(trackUrl, "view");
                                   logAction(impressUrl, null);
                                   notifyDelay(delaySec);
                                   saveBitmap(res, fileName);
                               }

                               @Override
                               public void onLoadFailed(@Nullable final Drawable errorDrawable) {
                                   errorCallback.onError();
                               }
                           }
                    );
        }

    }

    /**
     * Clearing activity makes later show calls return early, and clearing callback stops click and
     * progress notifications. The bitmaps are recycled only when adBitmap came from a cache
     * decode; after a Glide load adBitmap is null and both are left as they are.
     */
    public void onDestroy() {
        activity = null;
        callback = null;
        errorCallback = null;
        if (adBitmap != null && !adBitmap.isRecycled()) {
            adBitmap.recycle();
            adBitmap = null;
            Utils.recycleBitmap(blurredBitmap);
            blurredBitmap = null;
            System.gc();
        }

    }
}
