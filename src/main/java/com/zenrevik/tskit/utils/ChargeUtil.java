/*
 * Gates playback and download of audiobook chapters behind an asynchronous permission check. Each
 * public charge method first handles the offline case from the local download cache. Online, it
 * tags the charge bean with a TsChargeEntrance and hands it to startChargeTask, which runs a
 * TsChargeTask on the thread pool. The shared static taskListener reads that entrance back to
 * route success or failure to the matching handler. The handlers in turn call onChaptersLoaded,
 * onChaptersUpdated, onError or execute on the bean.
 */
package com.zenrevik.tskit.utils;

import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.UserInfo;
import com.zenrevik.tskit.service.PlayDelegate;
import com.zenrevik.tskit.utils.toast.KwToast;
import com.zenrevik.tskit.verify.AbstractChargeBean;
import com.zenrevik.tskit.verify.TsChargeData;
import com.zenrevik.tskit.verify.TsChargeTask;
import com.zenrevik.tskit.verify.TsChargeTaskListener;

import java.util.List;

/**
 * 资源播放/下载相关验证工具类
 *
 */
public class ChargeUtil {

      /**
       * base on bit's index.
       *
       * @param val
       * @param bitIndex
       * @return
       */
    public static long getBit(long val, int bitIndex) {
        // The length check only matters for bits above the highest set bit: val = 5 gives "101"
        // (length 3), so bitIndex 2 yields 1 and bitIndex 3 yields 0. A negative val has length
        // 64.
        String str = Long.toBinaryString(val);
        int len = str.length();
        if (bitIndex >= 0 && bitIndex < len) {
            // Shift binds tighter than &, so this is (val >> bitIndex) & 1.
            long result = val >> bitIndex & 1;
            return result;
        }
        return 0;
    }

    /**
     * 单曲下载验证
     * @param music
     * @return
     */
    public static boolean chargeForDownload(AbstractChargeBean music) {
        // Offline the method returns true without starting a task. Online it always returns false,
        // and the outcome arrives later through taskListener.
        if (!NetworkStateUtil.isConnected()) {
            return true;
        }

        // The entrance must be set before the task starts, because taskListener switches on it to
        // pick handleSingleDownload.
        music.setEntrance(TsChargeEntrance.SINGLE_DOWNLOAD);
        TsChargeData data = new TsChargeData("download", music);
        startChargeTask(data);
        return false;
    }

    /**
     * 批量下载验证
     * @param books
     * @return
     */
    public static boolean chargeForBatchDownload(AbstractChargeBean books) {
        // 无网络情况下直接执行
        if (!NetworkStateUtil.isConnected()) {
            // Offline, the batch runs directly with no permission check, and the method still
            // returns false. Every path here returns false.
            books.execute();
            return false;
        }
        books.setEntrance(TsChargeEntrance.BATCH_DOWNLOAD);
        TsChargeData data = new TsChargeData("download", books);
        startChargeTask(data);
        return false;
    }

    /**
     * 查询接口的书籍下载
     * @param book
     * @param isQueryDownloadByBookid 是否按书籍id查询
     * @return
     */
    public static boolean chargeForQueryDownload(AbstractChargeBean book, boolean isQueryDownloadByBookid) {
        if (!NetworkStateUtil.isConnected()) {
            book.execute();
            return false;
        }
        // The flag only changes which entrance is recorded; both values are handled alike by the
        // success and failure callbacks.
        book.setEntrance(isQueryDownloadByBookid ? TsChargeEntrance.QUERY_DOWNLOAD_BY_BOOKID : TsChargeEntrance.QUERY_DOWNLOAD);
        TsChargeData data = new TsChargeData("download", book);
        startChargeTask(data);
        return false;
    }

    /**
     * 播放验证
     */
    public static boolean chargeForPlay(AbstractChargeBean music) {
        if (!NetworkStateUtil.isConnected()) {//无网络情况下，仅当第一节目可播放时才可播
            // Offline, playback is allowed only when the first chapter is already downloaded and
            // the cached payType, login state and VIP state permit it.
            if (isFirstChapterAccessible(music)) {
                return true;
            }
            KwToast.show("播放该节目需要联网验证用户信息，请联网后重试");
            return false;
        }

        // Even online, a downloaded first chapter with a no-check payType plays at once and skips
        // the server check.
        if (isFirstChapterFree(music)) {
            return true;
        }

        music.setEntrance(TsChargeEntrance.SINGLE_PLAY);
        TsChargeData data = new TsChargeData("play", music);
        startChargeTask(data);
        return false;
    }

    /**
     * 第一节目是否已下载完成且无需验证
     *
     * @param music
     * @return
     */
    private static boolean isFirstChapterFree(AbstractChargeBean music) {
        // Accepts only a completed download of the first chapter with payType -1, 1 or 2. Unlike
        // isFirstChapterAccessible, this check never consults login or VIP state.
        List<ChapterBean> chapters = music.getChapters();
        if (chapters == null || chapters.isEmpty()) {
            return false;
        }

        ChapterBean first = chapters.get(0);
        DownloadBean task = KwTsApi.getTsDownloader()
                .getDownloadBean(first.mRid);

        if (task == null) {
            return false;
        }

        // The status and payType of the cached download record decide the answer; an in-progress
        // or failed download returns false.
        if (task != null && task.status == DownloadState.COMPLETED) {
            if (task.payType == -1 || task.payType == 1 || task.payType == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当前用户是否可以播放已下载的第一节目：
     * 1.无需验证的节目可播放
     * 2.已登录的会员可播放需会员的节目
     *
     * @param music 接口返回的书籍信息
     * @return
     */
    private static boolean isFirstChapterAccessible(AbstractChargeBean music) {
        //离线状态下，是否可以播放第一节目
        List<ChapterBean> chapters = music.getChapters();
        // An empty or null chapter list means nothing can be played offline.
        if (chapters == null || chapters.isEmpty()) {
            return false;
        }

        ChapterBean first = chapters.get(0);
        DownloadBean task = KwTsApi.getTsDownloader()
                .getDownloadBean(first.mRid);

        if (task == null) {
            return false;
        }

        if (task != null && task.status == DownloadState.COMPLETED) {
            if (task.payType == -1 || task.payType == 1 || task.payType == 2) {//无需验证
                return true;
            } else {
                // A payType outside -1, 1 and 2 needs a logged-in user. Then only payType 3 is
                // playable, and only for a VIP.
                if (KwTsApi.getTsUserInfo().getLoginStatus() == 0) {//未登录，不能播放
                    return false;
                } else { //非会员不能播放
                    return (task.payType == 3 && KwTsApi.getTsVipInfo().isVip());
                }
            }
        }
        return false;
    }

    /**
     * 当前用户是否可以播放该章节
     *
     * @param first 章节信息
     * @return
     */
    public static boolean isChapterPlayable(ChapterBean first) {
        if (first == null) return false;
        // The canplay flag wins outright. Otherwise the decision falls back to the download-cache
        // rules used offline.
        if (first.canplay) {
            return true;
        }
        return isDownloadedAndAccessible(first);
    }

    public static boolean canPlay(ChapterBean chapter) {
        return isChapterPlayable(chapter);
    }

    /**
     * 章节是否已下载且当前用户可以播放
     *
     * @param first 章节信息
     * @return
     */
    private static boolean isDownloadedAndAccessible(ChapterBean first) {
        //离线状态下，章节是否已下载且可播放
        DownloadBean task = KwTsApi.getTsDownloader()
                .getDownloadBean(first.mRid);

        // The same payType, login and VIP rules as isFirstChapterAccessible, applied to any
        // chapter instead of the first of a book.
        if (task != null && task.status == DownloadState.COMPLETED) {
            if (task.payType == -1 || task.payType == 1 || task.payType == 2) {//无需验证
                return true;
            } else {
                if (KwTsApi.getTsUserInfo().getLoginStatus() == 0) {//未登录，不能播放
                    return false;
                } else { //非会员不能播放
                    return (task.payType == 3 && KwTsApi.getTsVipInfo().isVip());
                }
            }
        } else {
            return false;
        }
    }

    /**
     * 启动验证任务
     * @param data
     */
    private static void startChargeTask(TsChargeData data) {
        // Anonymous users send an empty uid and a null session id.
        String uid = "";
        String sessionId = null;
        //登录用户附带用户信息
        if (KwTsApi.getTsUserInfo().getLoginStatus() != 0) {
            UserInfo userInfo = KwTsApi.getTsUserInfo();
            // If a logged-in status comes with no user info, no task is started, so no listener
            // callback will ever follow this charge.
            if (userInfo == null) {
                return;
            }
            uid = userInfo.getUserId();
            sessionId = userInfo.getSessionId();
        }
        // Every task shares the one static taskListener, and all result routing depends on the
        // entrance stored in data.charge.
        TsChargeTask mChargeTask = new TsChargeTask(uid, sessionId, data, taskListener);
        KwThreadPool.execute(KwThreadPool.JobType.IMMEDIATELY, mChargeTask);
    }

    /**
     * Start and cancel callbacks do nothing. Only fail and success act, and both dispatch on the
     * entrance that every charge method sets before startChargeTask.
     */
    private static TsChargeTaskListener taskListener = new TsChargeTaskListener() {
        @Override
        public void onMusicChargeStart(TsChargeData data, TsChargeTask task) {

        }

        @Override
        public void onMusicChargeCancel() {

        }

        @Override
        public void onMusicChargeFail(TsChargeData data) {
            TsChargeEntrance entrance = data.charge.getEntrance();
            // Query downloads fall back to running the bean unverified. Single play falls back to
            // the offline cache rule. Every other entrance only shows a toast.
            switch (entrance) {
                case QUERY_DOWNLOAD:
                case QUERY_DOWNLOAD_BY_BOOKID:
                    cancelCharge(data);
                    break;
                case SINGLE_PLAY:
                    if (isFirstChapterAccessible(data.charge)){
                        //根据下载缓存验证，可播放
                        data.charge.onChaptersLoaded(data.charge.chapters);//播放第一章
                    }else {
                        KwToast.show("权限信息验证失败,请稍后再试");
                    }

                    break;
                default:
                    KwToast.show("权限信息验证失败,请稍后再试");
                    break;
            }
        }

        @Override
        public void onMusicChargeSuccess(TsChargeData data) {
            LogMgr.logInfo("MusicChargeTask", "onMusicChargeSuccess");
            TsChargeEntrance entrance = data.charge.getEntrance();
            // Each entrance set by the charge methods maps to one handler. Any entrance not listed
            // here is ignored.
            switch (entrance) {
                case SINGLE_DOWNLOAD://单曲点击下载
                    handleSingleDownload(data);
                    break;
                case BATCH_DOWNLOAD://批量下载
                    handleBatchDownload(data);
                    break;
                case SINGLE_PLAY://单曲点击播放
                case BATCH_PLAY://批量播放
                    handlePlayCharge(data);
                    break;
                case QUERY_DOWNLOAD:
                case QUERY_DOWNLOAD_BY_BOOKID:
                    handleQueryDownload(data);
                    break;
                default:
                    break;
            }
        }
    };

    private static void handleQueryDownload(TsChargeData data) {
        // Loads the chapters when the server returned both chapters and a book; otherwise it runs
        // the bean directly, as cancelCharge does.
        if (data.charge != null && data.charge.chapters != null
                && data.charge.book != null) {
            data.charge.onChaptersLoaded(data.charge.chapters);
        } else {
            data.charge.execute();
        }
    }

    private static void handlePlayCharge(TsChargeData data) {
        // Only the first chapter decides for the whole list, so chapters must be non-empty here.
        // canplay plays, a non-playable chapter shows a partner-restriction toast, and a playable
        // but not-canplay chapter reports a VIP error.
        ChapterBean first = data.charge.chapters.get(0);
        if (first.canplay) {
            //有权限播放
            data.charge.onChaptersLoaded(data.charge.chapters);
        } else {
            if (!first.playable) {
                KwToast.show("因合作方要求，该资源暂时无法收听");
            } else {//需要会员权限
                data.charge.onError(PlayDelegate.ErrorCode.VIP);
            }
        }
    }

    private static void handleSingleDownload(TsChargeData data) {
        // Mirrors handlePlayCharge using candownload and downloadable. When chapters or book is
        // missing, nothing happens and the user gets no feedback.
        if (data.charge != null && data.charge.chapters != null && data.charge.book != null) {
            ChapterBean first = data.charge.chapters.get(0);
            if (first.candownload) {
                data.charge.onChaptersLoaded(data.charge.chapters);
            } else {
                if (!first.downloadable) {
                    KwToast.show("因合作方要求，该资源暂时无法下载");
                } else {
                    data.charge.onError(PlayDelegate.ErrorCode.VIP);
                }
            }
            return;
        }
    }

    private static void handleBatchDownload(TsChargeData data) {
        if (data.charge != null && data.charge.chapters != null && data.charge.book != null) {
            List<ChapterBean> chapters = data.charge.chapters;
            boolean cantDownloadAll = false;
            // Stops at the first chapter lacking download permission. With three chapters where
            // only the second lacks it, the loop breaks at i = 1 and onChaptersUpdated is called.
            // An empty list calls onChaptersLoaded.
            for (int i = 0; i < chapters.size(); i++) {
                ChapterBean chapterBean = chapters.get(i);
                if (!chapterBean.candownload) {//仅要求下载权限
                    cantDownloadAll = true;
                    break;
                }
            }
            if (cantDownloadAll) {
                data.charge.onChaptersUpdated(data.charge.chapters);
            } else {
                data.charge.onChaptersLoaded(data.charge.chapters);
            }
            return;
        }
    }

    private static void cancelCharge(TsChargeData data) {
        // Runs the bean without a permission result, the same action the query-download methods
        // take offline.
        data.charge.execute();
    }

    /**
     * Recorded on the charge bean before a task starts and read back by taskListener to choose the
     * result handler.
     */
    public enum TsChargeEntrance {
        SINGLE_DOWNLOAD,
        SINGLE_PLAY,
        BATCH_PLAY,
        BATCH_DOWNLOAD,
        QUERY_DOWNLOAD,
        QUERY_DOWNLOAD_BY_BOOKID,
    }

    /**
     * Declares success and failure callbacks for a charge result.
     */
    public interface OnChargeResultListener {
        /**
         * 成功执行后回调
         *
         * @param code 返回code
         */
        void onChargeSuccess(PlayDelegate.ErrorCode code);

        /**
         * 验证失败
         *
         * @param errorCode
         * @param msg
         */
        void onChargeFail(int errorCode, String msg);
    }
}
