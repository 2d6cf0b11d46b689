/*
 * Plays a cached audio ad through one MediaPlayer held by a lazily created singleton, reports
 * start, quartile and complete progress to a tracking URL, and drives the icon views that go with
 * the ad. load stores the ad, its icon and tracking URL, then prepares the cached file; the
 * prepared callback starts playback, sets playState to 1 and schedules the quartile reports. init
 * binds the views from an Activity and, if audio is still playing, submits the current icon to the
 * audio ad manager, whose icon events come back through iconObserver. stopAudio ends playback,
 * tells the observer if one is set and frees the player, and release also detaches iconObserver
 * and drops the singleton.
 */
package cn.zenrevik.tingshucar.ad;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrevik.base.image.Utils;
import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwGlideUrl;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.util.BitmapUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ad.entity.AdEntity;
import cn.zenrevik.tingshucar.ad.entity.AdIconEntity;
import cn.zenrevik.tingshucar.ad.entity.AdImgEntity;
import cn.zenrevik.tingshucar.ad.entity.MediaFilesEntity;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AdAudioCtrl {
    /**
     * Created on the first getInstance call and cleared by release, so the next getInstance builds
     * a fresh controller that registers its icon observer again.
     */
    private static AdAudioCtrl instance;
    private IAdObserver observer;
    /**
     * Set in init; icon loads that run before init pass null here to apply.
     */
    private KwRequestOptions requestOptions;
    private View adLayout;
    private View currentIconLayout;
    private ImageView currentIconView;
    private View iconsCloseView;
    private TextView currentLabel;
    /**
     * Set true when an icon is shown and false by the close button; setAdVisible(true) reveals
     * adLayout only while this is true.
     */
    private boolean adShowing;
    private View iconsHeapLayout;
    private LinearLayout iconsContainer;

    /**
     * Null until playAudio creates it; stopAudio, and init when nothing is playing, release it and
     * set it back to null, so the next playAudio makes a new player.
     */
    private MediaPlayer mediaPlayer;

    //当前正在播放的音频素材
    private AdEntity adEntity;
    /**
     * Icon of the current audio ad, taken from the media files in load; submitAdIcon builds the
     * on-screen icon from it, so it must be set before init submits one.
     */
    private AdImgEntity adImgEntity;
    /**
     * Tracking URL for progress events; reportProgress does nothing while it is null or empty.
     */
    private String trackUrl;
    /**
     * Used as the tag for every error log line; null until setLogTag is called.
     */
    private String logTag;

    /**
     * Callback for the end of playback, fired from stopAudio only while playState is 1.
     */
    public interface IAdObserver {
        void onAdPlayComplete();// 广告播放完成
    }

    /**
     * The constructor registers iconObserver, so the first call here also subscribes the
     * controller to icon messages.
     */
    public static AdAudioCtrl getInstance() {
        if (instance == null) {
            instance = new AdAudioCtrl();
        }
        return instance;
    }

    //为1时表示广告音频正在播放
    private AtomicInteger playState = new AtomicInteger(0);

    /**
     * Reacts to icon events posted under OBSERVER_AUDIOAD_ICON; registered in the constructor,
     * detached in release, and its callbacks work on the views bound in init.
     */
    private IAudioAdIconObserver iconObserver = new IAudioAdIconObserver() {
        @Override
        public void onIconShow(final AdIconEntity entity) {
            // adShowing is set before setAdVisible so that the call is allowed to reveal adLayout;
            // the layout then switches from the expanded heap back to the single current icon.
            adShowing = true;
            setAdVisible(true);
            Utils.showView(currentIconLayout);
            Utils.hideView(iconsHeapLayout);
            if (entity != null) {
                if (currentIconView != null) {
                    // When the entity's bitmap counts as recycled, the icon is fetched from its
                    // image URL through Glide with the shared rounded options instead of using the
                    // bitmap.
                    if (BitmapUtils.bitmapIsRecycled(entity.bitmap)) {
                        KwGlideUrl glideUrl = Utils.createGlideUrl(entity.image.imageUrl);
                        GlideUtils.with(currentIconView.getContext())
                                .load(glideUrl)
                                .apply(requestOptions)
                                .into(currentIconView);
                    } else {
                        currentIconView.setImageBitmap(entity.bitmap);
                    }
                }
                // An icon with text becomes a clickable panel with a label, and a click stops
                // audio and opens the ad; an icon without text goes straight to the compact state
                // that onIconClick sets up.
                if (!TextUtils.isEmpty(entity.text)) {
                    if (currentIconLayout != null) {
                        currentIconLayout.setBackgroundResource(R.drawable.ad_panel_bg);
                        currentIconLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleIconClick(entity);
                            }
                        });
                    }
                    Utils.showView(currentLabel);
                    currentLabel.setText(entity.text);
                } else {
                    onIconClick(entity);
                }
                // Exposure is reported for every non-null icon, with or without text.
                TencentAudioAdMgr.getInstance().exposeIcon(entity.ad);
            }
        }

        @Override
        public void onIconChanged(AdIconEntity insertIcon, int insertIndex, AdIconEntity removeIcon, int removeIndex) {
            // updateIconHeap inserts before it removes, so removeIndex is read against the child
            // positions after the insert has happened.
            updateIconHeap(insertIcon, insertIndex, removeIcon, removeIndex);
        }

        // Collapses the current icon to image only: the panel loses its click and background, the
        // label is passed to hideView, and a tap on the image expands the heap when the manager
        // holds more than one icon, otherwise opens this icon's ad.
        @Override
        public void onIconClick(final AdIconEntity entity) {
            if (currentIconLayout != null) {
                currentIconLayout.setOnClickListener(null);
                currentIconLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            Utils.hideView(currentLabel);
            if (currentIconView != null) {
                currentIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TencentAudioAdMgr.getInstance().getIconCount() > 1) {
                            showIconHeap();
                        } else {
                            handleIconClick(entity);
                        }
                    }
                });
            }
        }

        // Loads the given entity's image into the current icon view, replacing what was shown
        // there.
        @Override
        public void onIconHide(AdIconEntity removeIcon) {
            if (removeIcon != null && currentIconView != null) {
                loadIconImage(removeIcon, currentIconView.getContext(), currentIconView);
            }
        }
    };

    private AdAudioCtrl() {
        // The same iconObserver instance is passed to detachMessage in release, which ends this
        // subscription.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_AUDIOAD_ICON, iconObserver);
    }

    /**
     * Every width animation of the icon heap lasts 200 ms.
     */
    private ValueAnimator createAnimator(int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(200);
        return animator;
    }

    /**
     * Schedules four one-shot reports on a new single-thread executor at a quarter, half and three
     * quarters of the duration and at 200 ms before the end; for 8000 ms that is 2000, 4000, 6000
     * and 7800 ms. Each task checks isPlaying when it fires, so once stopAudio moves playState off
     * 1 the remaining ones report nothing.
     */
    private void scheduleQuartileEvents(final int duration) {
        // A zero duration schedules no report at all, including complete.
        if (duration == 0) {
            return;
        }
        ScheduledExecutorService schedule = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                return new Thread(runnable, " startTimeThread");
            }
        });
        schedule.schedule(new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    reportProgress("firstQuartile");
                }
            }
        }, duration / 4, TimeUnit.MILLISECONDS);
        schedule.schedule(new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    reportProgress("midpoint");
                }
            }
        }, duration / 2, TimeUnit.MILLISECONDS);
        schedule.schedule(new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    reportProgress("thirdQuartile");
                }
            }
        }, 3 * duration / 4, TimeUnit.MILLISECONDS);
        // With a duration under 200 ms this delay is negative, which the executor treats as zero,
        // so complete is checked at once.
        schedule.schedule(new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    reportProgress("complete");
                }
            }
        }, duration - 200, TimeUnit.MILLISECONDS);
        // shutdown still lets the delayed tasks already scheduled run, since that is the
        // executor's default policy, and the thread ends after the last one.
        schedule.shutdown();
    }

    /**
     * Audio is stopped before the icon's image entity is handed to openAd; a null entity does
     * nothing.
     */
    private void handleIconClick(AdIconEntity entity) {
        if (entity != null) {
            stopAudio();
            TencentAudioAdMgr.openAd(entity.image);
        }
    }

    /**
     * Each inserted view carries its entity as a tag, so its click listener reads the entity back
     * from the clicked view.
     */
    private void updateIconHeap(AdIconEntity insertIcon, int insertIndex, AdIconEntity removeIcon, int removeIndex) {
        if (iconsContainer != null) {
            if (insertIcon != null && insertIndex >= 0) {
                Context context = iconsContainer.getContext();
                View view = View.inflate(context, R.layout.tencent_ad_icon_item, null);
                view.setTag(insertIcon);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdIconEntity entity = (AdIconEntity) v.getTag();
                        // A tap opens the ad when the heap is already expanded or the manager
                        // holds at most one icon; otherwise the first tap only expands the heap.
                        if (iconsHeapLayout.getVisibility() == View.VISIBLE || TencentAudioAdMgr.getInstance().getIconCount() <= 1) {
                            handleIconClick(entity);
                        } else {
                            showIconHeap();
                        }
                    }
                });
                ImageView iconView = view.findViewById(R.id.ad_icons_iv);
                // addView expects insertIndex to lie between 0 and the current child count.
                iconsContainer.addView(view, insertIndex);
                loadIconImage(insertIcon, context, iconView);
            }
            if (removeIcon != null && removeIndex >= 0) {
                iconsContainer.removeViewAt(removeIndex);
            }
        }
    }

    /**
     * Uses the entity's bitmap while it is not recycled, otherwise loads the image URL through
     * Glide with the shared options; onIconShow makes the same choice for the current icon.
     */
    private void loadIconImage(AdIconEntity entity, Context context, ImageView iconView) {
        if (BitmapUtils.bitmapIsRecycled(entity.bitmap)) {
            KwGlideUrl glideUrl = Utils.createGlideUrl(entity.image.imageUrl);
            GlideUtils.with(context)
                    .load(glideUrl)
                    .apply(requestOptions)
                    .into(iconView);
        } else {
            iconView.setImageBitmap(entity.bitmap);
        }
    }

    /**
     * A null action is passed for the third-party tracking call on start.
     */
    private void reportEvent(String trackUrl, String action) {
        TencentAudioAdMgr.logAdEvent(trackUrl, action);
    }

    /**
     * Returns true once asynchronous preparation has been requested, not when sound starts.
     * Listeners are set before setDataSource and prepareAsync so the prepared callback is in
     * place; any exception during setup is logged under logTag and gives false.
     */
    private boolean playAudio(String cache, MediaPlayer.OnErrorListener errorListener) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    playState.set(1);
                    reportProgress("start");
                    // Reads tracking from the entity stored by load, so adEntity and its
                    // mediaFiles must be set before preparation finishes.
                    reportEvent(adEntity.mediaFiles.thirdPartyTracking, null);
                    scheduleQuartileEvents(mediaPlayer.getDuration());
                }
            });
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion runs stopAudio while playState is still 1, so the observer hears
                    // onAdPlayComplete and the player is released.
                    if (mp != null) {
                        mp.setOnCompletionListener(null);
                        stopAudio();
                    }
                }
            });
            mediaPlayer.setDataSource(cache);
            mediaPlayer.prepareAsync();
            return true;
        } catch (Exception ex) {
            String exp = ex.toString();
            logError("splashAd:PlayerErrorExcp:" + (exp == null ? ex.getClass().getName() : exp));
            return false;
        }
    }

    /**
     * Takes a pixel width or WRAP_CONTENT, which showIconHeap passes.
     */
    private void setHeapWidth(int width) {
        if (iconsContainer != null) {
            ViewGroup.LayoutParams params = iconsContainer.getLayoutParams();
            params.width = width;
            iconsContainer.setLayoutParams(params);
        }
    }

    /**
     * Shrinks the heap to one icon's width, tencent_ad_icon_size: with isOpen it animates from the
     * current width over 200 ms and swaps back to the current-icon view on end or cancel;
     * otherwise it sets that width and swaps at once.
     */
    private void animateIconHeap(boolean isOpen) {
        if (iconsContainer != null) {
            Resources resources = iconsContainer.getResources();
            int width = resources.getDimensionPixelSize(R.dimen.tencent_ad_icon_size);
            if (isOpen) {
                ValueAnimator animator = createAnimator(iconsContainer.getWidth(), width);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int width = (int) animation.getAnimatedValue();
                        setHeapWidth(width);
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Utils.hideView(iconsHeapLayout);
                        Utils.showView(currentIconLayout);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        Utils.hideView(iconsHeapLayout);
                        Utils.showView(currentIconLayout);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();
            } else {
                setHeapWidth(width);
                Utils.hideView(iconsHeapLayout);
                Utils.showView(currentIconLayout);
            }
        }
    }

    /**
     * Prefixes the message with action= and files it under logTag; a null message is dropped.
     */
    private void logError(String errMsg) {
        if (errMsg != null) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("action=").append(errMsg);
            AdserviceLogMgr.addLog(logTag, logBuilder.toString());
        }
    }

    /**
     * The icon is built with no bitmap, so its image always goes through the Glide URL path, and
     * it takes the image's text as its label; adImgEntity must be non-null here.
     */
    private void submitAdIcon() {
        AdIconEntity adIconEntity = new AdIconEntity();
        adIconEntity.bitmap = null;
        adIconEntity.ad = adEntity;
        adIconEntity.image = adImgEntity;
        adIconEntity.text = adImgEntity.text;
        adIconEntity.createTime = System.currentTimeMillis();
        TencentAudioAdMgr.getInstance().showIcon(adIconEntity);
        TencentAudioAdMgr.getInstance().setCurrentAd(adEntity);
    }

    /**
     * Returns true, so setAdVisible is decided by isVisible and adShowing alone.
     */
    private boolean canShowAd() {
        return true;
    }

    /**
     * Expands to the full heap at wrap-content width and reports icon exposure, then after the
     * manager's icon delay animates it back down to the single current icon; exposure is reported
     * only when iconsContainer is bound.
     */
    private void showIconHeap() {
        Utils.hideView(currentIconLayout);
        Utils.showView(iconsHeapLayout);

        if (iconsContainer != null) {
            setHeapWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            TencentAudioAdMgr.getInstance().reportIconExposure();
        }

        MessageManager.getInstance().runDelayed(TencentAudioAdMgr.getInstance().getIconDelay(), new MessageManager.Runner() {
            @Override
            public void call() {
                animateIconHeap(true);
            }
        });
    }

    /**
     * Icon callbacks and image loads use these views and requestOptions, so events before init
     * find them null. If audio from an earlier load is still playing the icon is submitted now;
     * otherwise any leftover player is stopped, released and cleared.
     */
    public void init(Activity activity) {
        Resources resources = activity.getResources();
        requestOptions = GlideUtils.createOptions()
                .setFallbackResId(R.drawable.lyric_cover_loading)
                .setPlaceholderResId(R.drawable.lyric_cover_loading)
                .roundCorners(new RoundedCorners(resources.getDimensionPixelOffset(R.dimen.x6)));

        adLayout = activity.findViewById(R.id.layout_ad);
        currentIconLayout = activity.findViewById(R.id.ad_current_icon_layout);
        currentIconView = activity.findViewById(R.id.ad_current_icon_iv);
        currentLabel = activity.findViewById(R.id.ad_current_label_tv);
        iconsHeapLayout = activity.findViewById(R.id.ad_icons_heap_layout);
        iconsContainer = activity.findViewById(R.id.ad_icons_heap_container);
        iconsCloseView = activity.findViewById(R.id.ad_icons_heap_close);
        iconsCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //收起广告
                animateIconHeap(true);
            }
        });

        // Hides the whole ad area and asks the manager to close all icons; with adShowing false,
        // setAdVisible(true) cannot bring the area back until an icon is shown again.
        activity.findViewById(R.id.ad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adShowing = false;
                setAdVisible(false);
                TencentAudioAdMgr.getInstance().closeAllIcons();
            }
        });

        if (isPlaying()){
            if (adImgEntity != null && isPlaying()) {
                Utils.showView(adLayout);
                submitAdIcon();
            }
        }else{
            //销毁媒体
            if (mediaPlayer != null){
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

    }

    /**
     * Stores the ad, icon and tracking URL even when nothing plays; playback starts only if the
     * cache file for the media URL exists, otherwise the call just returns.
     */
    public void load(final AdEntity adEntity, MediaFilesEntity entity) {
        this.adEntity = adEntity;
        adImgEntity = entity.icon;
        trackUrl = entity.trackingEvents;
        String cachePath = TencentAdController.getCachePath(entity.url);
        File cache = new File(cachePath);
        if (cache.exists()) {
            playAudio(cachePath, new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) { // 播放错误
                    String msg = "splashAd:AudioResWhat:" + what + "Extra:" + extra;
                    logError(msg);
                    // Returning false leaves the error unhandled, so the player then calls the
                    // completion listener, which runs stopAudio.
                    return false;
                }
            });
        }
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    /**
     * Hiding always goes through; showing happens only while adShowing is true, so a true call
     * before any icon event leaves the layout as it was.
     */
    public void setAdVisible(boolean isVisible) {
        if (!isVisible || !canShowAd()) {
            Utils.hideView(adLayout);
        } else if (adShowing) {
            Utils.showView(adLayout);
        }
    }

    /**
     * After this the next getInstance makes a new controller, which holds no views until init runs
     * again.
     */
    public void release() {
        stopAudio();
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_AUDIOAD_ICON, iconObserver);
        instance = null;
    }

    /**
     * Event names sent here are start, firstQuartile, midpoint, thirdQuartile and complete.
     */
    public void reportProgress(String event) {
        if (TextUtils.isEmpty(trackUrl)) {
            return;
        }
        reportEvent(trackUrl, event);
    }

    /**
     * While playing, the state is moved past 1 first, so the scheduled quartile tasks stop
     * reporting, and the observer is told before the player is released. Any existing player is
     * then released and set to null so playAudio makes a new one.
     */
    public void stopAudio() {
        if (mediaPlayer != null) {
            if (isPlaying()) {
                // 1 plus 2 gives 3, which isPlaying rejects; the atomic add makes the change
                // visible to quartile tasks on the executor thread.
                playState.getAndAdd(2);
                if (observer != null) {
                    observer.onAdPlayComplete();
                }
                mediaPlayer.stop();
            }
            // A player still preparing, with playState not 1, is released without stop and without
            // notifying the observer.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * True only for exactly 1: 0 before the first prepare and 3 after a stop.
     */
    public boolean isPlaying() {
        return playState.get() == 1;
    }
}
