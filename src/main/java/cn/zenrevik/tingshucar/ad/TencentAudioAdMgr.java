/*
 * Manages audio-ad icons through one shared instance that keeps a queue of at most maxIcons icons,
 * newest first, and drives display through MessageManager notifications on OBSERVER_AUDIOAD_ICON.
 * scheduleIcon posts a delayed first icon and then starts the repeating iconCaller rotation.
 * showIcon pauses the rotation and pushes a new icon while pruning expired or duplicate entries,
 * and closeAllIcons stops the rotation. The iconEnabled flag is the switch these paths share, and
 * the static helpers open an icon's target and send tracking URLs to AdserviceLogMgr.
 */
package cn.zenrevik.tingshucar.ad;

import android.text.TextUtils;

import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.ad.entity.AdEntity;
import cn.zenrevik.tingshucar.ad.entity.AdIconEntity;
import cn.zenrevik.tingshucar.ad.entity.AdImgEntity;
import cn.zenrevik.tingshucar.ad.entity.AdSiteEntity;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.log.LogMgr;

import java.util.ArrayList;
import java.util.LinkedList;

public class TencentAudioAdMgr {

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static TencentAudioAdMgr instance = new TencentAudioAdMgr();

    private static String adFailUrl = "http://ad.example/track/getAdFail";
    private static String adHeapUrl = "http://ad.example/track/heap";

    /**
     * The newest icon sits at index 0; showIcon inserts and prunes, while iconCaller and
     * reportIconExposure only read.
     */
    private LinkedList<AdIconEntity> iconQueue = new LinkedList<AdIconEntity>();
    private int iconInterval = 1800;

    private long lastTime = 0L;

    private String failUrl = adFailUrl;
    private int maxIcons = 5;//最多展示5个图标
    /**
     * Milliseconds between iconCaller ticks; defaultDelay copies this value when the instance is
     * built.
     */
    private int iconDelay = 3000;
    private int defaultDelay = iconDelay;
    private String reportUrl = adHeapUrl;
    
    /**
     * Set by the start and stop methods and read inside the iconCaller callback; volatile so each
     * side sees the other's change.
     */
    private volatile boolean iconEnabled = true;
    /**
     * Selects the closeAllIcons branch: true reports a skip on currentAd's icon, false reports it
     * to reportUrl.
     */
    private volatile boolean playing = false;
    private AdEntity currentAd;
    private AdSiteEntity adSite = new AdSiteEntity();

    private int retryCount = 2;

    private ArrayList<PlayAdProgressObserver> progressObservers = new ArrayList<PlayAdProgressObserver>();

    private TencentAudioAdMgr() {

    }

    public static TencentAudioAdMgr getInstance() {
        return instance;
    }

    /**
     * A non-empty clickUrl wins and opens AdOpenActivity on MainActivity; without one, a non-empty
     * downloadUrl shows a download dialog, and with neither nothing opens. trackUrl and
     * clickLogUrl are reported for every non-null icon, whichever branch ran.
     */
    public static void openAd(AdImgEntity icon) {
        if (icon == null) {
            return;
        }
        if (TextUtils.isEmpty(icon.clickUrl)) {
            if (!TextUtils.isEmpty(icon.downloadUrl)) {
                DialogUtils.downloadDialog(icon.downloadUrl);
            }
        } else {
            AdOpenActivity.start(MainActivity.getInstance(), icon.clickUrl);
        }

        TencentAudioAdMgr.logAdEvent(icon.trackUrl, null);
        TencentAudioAdMgr.logAdEvent(icon.clickLogUrl, null);
        LogMgr.logDebug("kuwolog","kuwolog openAdPage: " + icon.trackUrl);
    }

    public static void logAdEvent(String url, String params) {
        // Empty or null params send no action; for example "skip" becomes "action=skip".
        AdserviceLogMgr.addLog(url, !TextUtils.isEmpty(params) ? "action=" + params : null);
    }

    private boolean isAdValid(AdEntity ad) {
        // Every icon path checks this before it reads mediaFiles.icon.
        return ad != null && ad.mediaFiles != null && ad.mediaFiles.icon != null;
    }

    private void startIconCycle() {
        iconEnabled = true;
        // Fires iconCaller at once; it then reposts itself every iconDelay ms while iconEnabled
        // stays true.
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_AUDIOAD_ICON, iconCaller);
    }

    private void stopIconCycle() {
        // Only clears the flag; a tick that is already posted still runs, returns at its first
        // check and does not repost.
        iconEnabled = false;
    }

    /**
     * 延迟展示广告图标，之后开始图标轮播
     */
    public void scheduleIcon(final AdEntity ad) {
        // Waits 10 seconds when the ad has no icon; a showDelay of 5 gives 5000 ms.
        int seconds = 10 *1000;
        if (isAdValid(ad)) {
            seconds = ad.mediaFiles.icon.showDelay * 1000;
        }

        MessageManager.getInstance().asyncNotifyDelayed(MessageID.OBSERVER_AUDIOAD_ICON, seconds, new MessageManager.Caller<IAudioAdIconObserver>() {
            @Override
            public void call() {
                // Checked again inside the callback, so an invalid ad uses up the delay and the
                // rotation never starts.
                if (isAdValid(ad)) {
                    AdIconEntity icon = new AdIconEntity();
                    icon.image = ad.mediaFiles.icon;
                    icon.text = ad.mediaFiles.icon.text;
                    icon.bitmap = null;

                    ob.onIconClick(icon);
                    startIconCycle();
                }
            }
        });
    }
    /**
     * 展示图标，并维护图标队列
     * @param icon
     */
    public void showIcon(final AdIconEntity icon) {
        if (icon != null) {
            // Pauses the rotation for the insert; nothing in showIcon starts it again.
            stopIconCycle();
            MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_AUDIOAD_ICON, new MessageManager.Caller<IAudioAdIconObserver>() {
                @Override
                public void call() {
                    ob.onIconShow(icon);
                    try {
                        iconQueue.addFirst(icon);
                        int index = -1;
                        AdIconEntity oldIcon = null;
                        // With maxIcons 5, a sixth insert sets index to 5 and evicts the oldest
                        // icon; otherwise index stays -1 and oldIcon stays null.
                        if (iconQueue.size() > maxIcons ) {
                            index = iconQueue.size() - 1;
                            oldIcon = iconQueue.removeLast();
                        }

                        ob.onIconChanged(icon, 0, oldIcon, index);

                        int index2 = -1;
                        AdIconEntity oldIcon2 = null;
                        long now = System.currentTimeMillis();
                        // Walks backwards so a removal does not shift the entries still to visit;
                        // it stops above 0, so the icon just inserted is never removed.
                        for (int i = iconQueue.size() - 1; i > 0; i--) {
                            AdIconEntity e = iconQueue.get(i);
                            if (e != null) {
                                // An entry expires once the absolute gap between now and its
                                // createTime exceeds image.showDuration; a createTime left at 0
                                // gives a gap as large as the current epoch time.
                                if (e.image != null && Math.abs(now - e.createTime) > e.image.showDuration) {
                                    iconQueue.remove(i);
                                    index2 = i;
                                    oldIcon2 = e;
                                    ob.onIconChanged(null, -1, oldIcon2, index2);
                                }

                                //如果后续的图标和要显示的图标重复，则删除后续图标
                                else if (e.ad != null && icon.ad != null && e.ad.adKey == icon.ad.adKey) {
                                    iconQueue.remove(i);
                                    index2 = i;
                                    oldIcon2 = e;
                                    ob.onIconChanged(null, -1, oldIcon2, index2);
                                    LogMgr.logDebug("kuwolog","kuwolog del same heapIcon");
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public interface PlayAdProgressObserver {
        void onPlayAdProgress(int total, int current, int left);
    }

    /**
     * Stops the rotation and sends one skip report, but leaves the queued icons in place.
     */
    public void closeAllIcons() {
        stopIconCycle();
        if (playing) {

            if (currentAd != null && isAdValid(currentAd)) {
                logAdEvent(currentAd.mediaFiles.icon.trackUrl, "skip");
                LogMgr.logDebug("kuwolog","kuwolog closeAllIcons nowpling: " + currentAd.mediaFiles.icon.trackUrl);
            }

        } else {
            logAdEvent(reportUrl, "skip");
            LogMgr.logDebug("kuwolog","kuwolog closeAllIcons noAds: " + reportUrl);

        }
    }

    /**
     * Sends the view action to trackUrl and a plain hit to impressUrl.
     */
    public void exposeIcon(AdEntity ad) {
        if (isAdValid(ad)) {
            logAdEvent(ad.mediaFiles.icon.trackUrl, "view");
            logAdEvent(ad.mediaFiles.icon.impressUrl, null);
            LogMgr.logDebug("kuwolog","kuwolog exposureIcon: " + ad.mediaFiles.icon.trackUrl);
        }
    }

    public void setCurrentAd(AdEntity ad) {
        currentAd = ad;
    }

    public int getIconDelay() {
        // Only a negative delay falls back to 3000 ms; 0 is returned unchanged.
        if (defaultDelay < 0) {
            return 3000;
        }
        return defaultDelay;
    }

    public int getIconCount() {
        return iconQueue.size();
    }

    /**
     * 对队列中的广告图标重新上报曝光
     */
    public void reportIconExposure() {
        // Icons built by scheduleIcon carry no ad, so they fail isAdValid and are not reported.
        for (int i = 0; i < iconQueue.size(); i++) {
            AdIconEntity icon = iconQueue.get(i);
            if (icon != null && isAdValid(icon.ad)) {
                logAdEvent(icon.ad.mediaFiles.icon.trackUrl, "view");
            }
        }

    }

    /**
     * A single shared instance, so its index carries over from one rotation to the next.
     */
    public MessageManager.Caller<IAudioAdIconObserver> iconCaller = new MessageManager.Caller<IAudioAdIconObserver>() {
        private int index = 0;

        @Override
        public void call() {
            if (!iconEnabled) {
                return ;
            }

            if (!iconQueue.isEmpty()) {
                // Advances before reading and wraps at the queue size: with 3 icons the ticks
                // visit 1, 2, 0, 1.
                index++;
                if (index >= iconQueue.size() || index < 0) {
                    index = 0;
                }
                AdIconEntity icon = iconQueue.get(index);
                if (icon != null) {
                    ob.onIconHide(icon);
                }
            }

            // Checked again so that a stop landing during this tick prevents the repost.
            if (iconEnabled) {
                MessageManager.getInstance().asyncNotifyDelayed(MessageID.OBSERVER_AUDIOAD_ICON, iconDelay, this);
            }
        }
    };

}
