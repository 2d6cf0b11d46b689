/*
 * Builds log beans for app events and hands them to ServiceLogMgr, and keeps a few app-state
 * values in the appconfig ConfMgr store. Each log method fills its event-specific fields, calls
 * fillOnlineInfo to stamp shared user, device, network and location fields, then enqueues the
 * bean. The enqueue result is ignored, so logs are dropped if the log thread has not started. Two
 * static fields carry state between calls: a remembered play source and a one-shot start time for
 * the next log.
 */
package cn.zenrevik.base.servicelevel;

import android.os.Build;

import cn.zenrevik.base.App;
import cn.zenrevik.base.servicelevel.bean.AppStartLog;
import cn.zenrevik.base.servicelevel.bean.BuryOperationLog;
import cn.zenrevik.base.servicelevel.bean.ClickOperationLog;
import cn.zenrevik.base.servicelevel.bean.DownloadLog;
import cn.zenrevik.base.servicelevel.bean.ListExposureLog;
import cn.zenrevik.base.servicelevel.bean.OnlineLog;
import cn.zenrevik.base.servicelevel.bean.PageLog;
import cn.zenrevik.base.servicelevel.bean.PlayLog;
import cn.zenrevik.base.servicelevel.bean.SearchLog;
import cn.zenrevik.base.servicelevel.bean.SubscribeLog;
import cn.zenrevik.base.util.CopyrightInfo;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.KwLocationClient;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.utils.NetworkStateUtil;

/**
 * 日志上传辅助类
 */
public class ServiceLogUtils {
    /**
     * Reused by logPlay when its source is null; updated on each call with the source actually
     * recorded.
     */
    private static String lastPlaySource;
    /**
     * When positive, fillOnlineInfo uses it as the next log's time instead of the current time and
     * resets it to 0, so it applies to one log only.
     */
    private static long pendingOnlineStart;

    /**
     * 保存当前页面名称
     */
    public static void saveCurrentPage(String currentPage) {
        ConfMgr.putString("appconfig", "key_current_page", currentPage, false);
    }

    /**
     * 获取当前页面名称
     */
    public static String getCurrentPage() {
        // Returns null when no page has been saved.
        return ConfMgr.getString("appconfig", "key_current_page", null);
    }

    /**
     * 记录启动统计
     */
    public static void logAppStart(int sType) {
        AppStartLog appStartLog = new AppStartLog();
        appStartLog.setSType(sType);
        fillOnlineInfo(appStartLog);
        ServiceLogMgr.enqueueLog(appStartLog);
    }

    /**
     * 记录搜索
     */
    public static void logSearch(int searchType, String keyword) {
        SearchLog searchLog = new SearchLog();
        searchLog.setSearchType(searchType);
        searchLog.setKeyword(keyword);
        fillOnlineInfo(searchLog);
        ServiceLogMgr.enqueueLog(searchLog);
    }

    /**
     * 保存启动时间
     */
    public static void saveStartTime(long time) {
        ConfMgr.putLong("appconfig", "key_kuwo_start_time", time, false);
    }

    /**
     * 获取启动时间
     */
    public static long getStartTime() {
        // Returns -1 when no start time has been saved.
        return ConfMgr.getLong("appconfig", "key_kuwo_start_time", -1L);
    }

    private static void fillOnlineInfo(OnlineLog log) {
        if (log == null) {
            return;
        }
        boolean vip = KwTsApi.getTsVipInfo().isVip();
        // Reads the login uid from the ConfMgr store with an empty name, separate from appconfig,
        // and uses an empty string when it is absent.
        String loginUid = ConfMgr.getString("", "login_uid", "");
        log.setUi(loginUid);
        log.setUser(App.getUid());
        // Example: with pendingOnlineStart = 5000 this log's time is 5000 and the field becomes 0,
        // so the following log gets System.currentTimeMillis().
        if (pendingOnlineStart > 0) {
            log.setTime(pendingOnlineStart);
            pendingOnlineStart = 0;
        } else {
            log.setTime(System.currentTimeMillis());
        }
        log.setVersion("1.1.0.0");
        log.setSource(DeviceUtils.source);
        log.setNetType(NetworkStateUtil.getNetworkTypeName());
        log.setClientIp(CopyrightInfo.CLIENT_IP);
        log.setBkVip(vip ? 1 : 0);
        log.setAndroidId(DeviceUtils.getDeviceId());
        // Device details are spread over the numbered extra fields: zero the device id, one the
        // screen size as WIDTHxHEIGHT, two the MAC address, three the OS release, four the device
        // name, and five the fixed marker Car.
        log.setExtraFour(Build.DEVICE);
        log.setExtraThree(Build.VERSION.RELEASE);
        log.setExtraTwo(DeviceUtils.MAC_ADDR);
        log.setExtraZero(DeviceUtils.getDeviceId());
        log.setExtraOne(DeviceUtils.WIDTH + "x" + DeviceUtils.HEIGHT);

        log.setExtraFive("Car");
        // Location fields are left unset when either the client or its location is null.
        KwLocationClient client = KwLocationClient.getInstance();
        if (client != null) {
            KwLocationClient.KwLocation location = client.getLocation();
            if (location != null) {
                log.setProvince(location.getProvince());
                log.setCity(location.getCity());
                log.setDistrict(location.getDistrict());
                log.setLongitude(location.getLongitude());
                log.setLatitude(location.getLatitude());
            }
        }

        // Sets ui again, through MessageManager.execute, to the same uid captured above, converted
        // to a string.
        MessageManager.getInstance().execute(new MessageManager.Runner() {
            @Override
            public void call() {
                log.setUi("" + loginUid);
            }
        });
    }


    /**
     * 记录下载统计
     */
    public static void logDownload(DownloadBean downloadBean, String psrc, int success) {
        DownloadLog downloadLog = new DownloadLog();
        downloadLog.setPsrc(psrc);
        downloadLog.setDownload(downloadBean);
        downloadLog.setSuccess(success);
        fillOnlineInfo(downloadLog);
        ServiceLogMgr.enqueueLog(downloadLog);
    }

    /**
     * 记录订阅统计
     */
    public static void logSubscribe(BookBean book, String psrc, int ct) {
        SubscribeLog subscribeLog = new SubscribeLog();
        subscribeLog.setBook(book);
        subscribeLog.setPsrc(psrc);
        subscribeLog.setContentType(ct);
        fillOnlineInfo(subscribeLog);
        ServiceLogMgr.enqueueLog(subscribeLog);
    }

    /**
     * 记录播放统计
     */
    public static void logPlay(ChapterBean chapterBean, long playTime, String source) {
        PlayLog playLog = new PlayLog();
        // A null source falls back to the previous call's source: logPlay(c, t, "home") followed
        // by logPlay(c2, t2, null) records "home" for both.
        if (source == null) {
            source = lastPlaySource;
        }
        playLog.setPlayTime(playTime);
        playLog.setChapter(chapterBean);
        playLog.setPsrc(source);
        fillOnlineInfo(playLog);
        ServiceLogMgr.enqueueLog(playLog);
        lastPlaySource = source;
    }

    /**
     * 记录埋点操作统计
     */
    public static void logBuryOperation(String operation) {
        BuryOperationLog buryOperationLog = new BuryOperationLog();
        buryOperationLog.setOperation(operation);
        fillOnlineInfo(buryOperationLog);
        ServiceLogMgr.enqueueLog(buryOperationLog);
    }

    /**
     * 记录列表曝光
     */
    public static void logListExposure(String listType, int location, int id, String name) {
        ListExposureLog exposureLog = new ListExposureLog();
        exposureLog.setLocation(location);
        exposureLog.setListType(listType);
        exposureLog.setId(id);
        exposureLog.setName(name);
        fillOnlineInfo(exposureLog);
        ServiceLogMgr.enqueueLog(exposureLog);
    }

    /**
     * 记录页面路径
     */
    public static void logPage(String fallbackSource, long pageTime, String psrc) {
        PageLog pageLog = new PageLog();
        pageLog.setFallbackSource(fallbackSource);
        fillOnlineInfo(pageLog);
        pageLog.setPsrc(psrc);
        pageLog.setPageTime(pageTime);
        ServiceLogMgr.enqueueLog(pageLog);
    }

    /**
     * 保存正常退出状态
     */
    public static void saveNormalExit(boolean isNormal) {
        ConfMgr.putBoolean("appconfig", "key_kuwo_normal_exit", isNormal, false);
    }

    /**
     * 获取正常退出状态
     *
     * @return true 正常退出 false 不正常退出
     */
    public static boolean isNormalExit() {
        // Defaults to true when nothing was saved, so a first launch counts as a normal exit.
        return ConfMgr.getBoolean("appconfig", "key_kuwo_normal_exit", true);
    }

    /**
     * 记录点击操作统计
     */
    public static void logClickOperation(String psrc, String name, long id, int location) {
        ClickOperationLog clickOperationLog = new ClickOperationLog();
        clickOperationLog.setPsrc(psrc);
        clickOperationLog.setId(id);
        clickOperationLog.setName(name);
        clickOperationLog.setLocation(location);
        fillOnlineInfo(clickOperationLog);
        ServiceLogMgr.enqueueLog(clickOperationLog);
    }

    /**
     * 保存展示时长
     */
    public static void saveShowTime(long showTime) {
        ConfMgr.putLong("appconfig", "key_kuwo_show_time", showTime, false);
    }

    /**
     * 保存展示时长是否已经发送
     */
    public static void saveShowTimeSent(boolean isSend) {
        ConfMgr.putBoolean("appconfig", "key_kuwo_show_time_send", isSend, false);
    }

    /**
     * 获取页面展示时间
     */
    public static long getPageShowTime() {
        // Returns -1 when no page show time has been saved.
        return ConfMgr.getLong("appconfig", "key_kuwo_page_show_time", -1L);
    }

    /**
     * 保存页面展示时间
     */
    public static void savePageShowTime(long showTime) {
        ConfMgr.putLong("appconfig", "key_kuwo_page_show_time", showTime, false);
    }


}
