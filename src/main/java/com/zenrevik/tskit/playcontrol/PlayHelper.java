/*
 * Singleton that drives chapter-by-chapter audiobook playback. It keeps the current book, chapter
 * list, index, position and speed, hands chapters to the service's PlayProxy, and passes player
 * callbacks on to IPlayControlObserver listeners through MessageManager. Entry points such as
 * playBook, skipChapter, playPrevious and resume choose a chapter and pass it to
 * playChapterWithCharge, which runs a ChargeUtil check before playChapter applies the per-book
 * skip times and starts the proxy. init must run first: it restores the first recent record, and
 * until it has run, pause, resume, stop and most getters return early. Position is saved to the
 * recent manager on pause, resume, chapter start and release, and every 31 progress ticks. The
 * chapter list grows in batches of up to 50 fetched beyond its ends once the index reaches the
 * last nine chapters.
 */
package com.zenrevik.tskit.playcontrol;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.R;
import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IPlayControlObserver;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.db.DbManager;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.mgr.subscribe.ISubscribeMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChapterListInfo;
import com.zenrevik.tskit.open.bean.RecentBean;
import com.zenrevik.tskit.open.param.ChapterListParam;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.open.param.NearOfTheChapterParam;
import com.zenrevik.tskit.service.MainService;
import com.zenrevik.tskit.service.PlayDelegate;
import com.zenrevik.tskit.utils.ChargeUtil;
import com.zenrevik.tskit.utils.KwFileUtils;
import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.utils.skip.SkipTimeController;
import com.zenrevik.tskit.utils.toast.KwToast;
import com.zenrevik.tskit.verify.AbstractChargeBean;

import java.util.ArrayList;
import java.util.List;

public class PlayHelper implements IPlayControl, PlayDelegate {

    /**
     * Book being played. loadRecent sets it from the first recent record, and playChapter replaces
     * a RecentBean passed in with a plain BookBean copy.
     */
    private BookBean curBook;
    private ChapterBean curChapter;
    /**
     * Ordered chapters of curBook, indexed by chapterIndex. fetchNearChapters batches are appended
     * or prepended here and mirrored to DbManager; release sets it to null.
     */
    private List<ChapterBean> chapters = new ArrayList<>();
    /**
     * progress and duration use the player's position scale, which is chapter mDuration times
     * 1000. playChapter seeds them and onProgress keeps progress current. The getters return these
     * fields only while the player status is INIT.
     */
    private int progress = 0;
    private int bufferedProgress = 0;
    private int duration = 0;
    private int chapterIndex = 0;
    private float speed = 1.0f;

    /**
     * Set by playChapter. Once set, init skips reloading the recent record unless curBook is null,
     * so a book already started is not replaced by the stored one.
     */
    private boolean loadPending = false;
    /**
     * True while a fetchNearChapters request is outstanding; only notifyChaptersLoaded clears it.
     */
    private boolean fetching = false;

    //请求音频焦点
    private AudioManager audioManager;
    private KwOnAudioFocusChangeListener focusListener;
    /**
     * Short sound that onError plays for charge errors. It is released before each new ring and
     * whenever playChapter starts a chapter.
     */
    private MediaPlayer payPlayer;
    /**
     * Source given to the last skipChapter call. It starts at 0, and onError plays the pay ring
     * only when it is 1 or 2.
     */
    private int playSource;
    /**
     * Until init sets this, pause, resume and stop do nothing, getStatus reports INIT and the
     * position getters return 0.
     */
    private boolean initialized = false;
    /**
     * Counts onProgress ticks since the recent record was last saved.
     */
    private int saveCounter;

    /**
     * Created lazily by getInstance; release clears it, so the next getInstance call starts from
     * empty state.
     */
    private static PlayHelper instance;

    private PlayHelper() {
    }

    public static PlayHelper getInstance() {
        if (instance == null) {
            instance = new PlayHelper();
        }
        return instance;
    }

    /**
     * Runs once. It resets the mode and speed, may restore the recent record, then reads the
     * book's speed, which is stored under "tingshuPlaySpeed" plus the book id and defaults to 1.0.
     */
    public void init() {
        if (initialized) {
            return;
        }

        // chapters is null on an object that has been through release, so a new list is built;
        // otherwise the existing list is emptied.
        if (chapters == null) {
            chapters = new ArrayList<>(5);
        } else {
            chapters.clear();
        }

        playMode = 1;
        speed = 1.0f;

        // The recent record is loaded on the first start, and also after a play request if no book
        // was set.
        if (!loadPending || curBook == null) {
            loadRecent();
        }

        if (curBook != null) {
            speed = ConfMgr.getFloatValue("PlayControl", "tingshuPlaySpeed" + curBook.mBookId, 1.0f);
        } else {
            Log.e("cmbs", "mCurBook == null");
        }

        initialized = true;
        // requestAudioFocus, which onError calls, depends on this manager.
        audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Read by skipChapter, prepareNextChapter and playChapterWithCharge. Mode 1 stops after the
     * last chapter and prefetches the next one, mode 2 wraps from the last chapter to the first,
     * and mode 0 replays the current chapter.
     */
    int playMode = 1;

    /**
     * Sets the mode skipChapter follows (see init) and tells the observers.
     */
    public void setPlayMode(int mode) {
        playMode = mode;
        // Delivery is asynchronous and the caller reads playMode only when it runs, so two quick
        // changes both report the later mode.
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL, new PlayModeCaller(this));
    }

    /**
     * Reads playMode from the helper at delivery time instead of capturing the value when the
     * caller is created.
     */
    private static class PlayModeCaller extends MessageManager.Caller<IPlayControlObserver> {
        PlayHelper helper;

        PlayModeCaller(PlayHelper helper) {
            this.helper = helper;
        }

        @Override
        public void call() {
            ob.onPlayModeChanged(helper.playMode);
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void requestAudioFocus() {
        try {
            // 请求音频焦点
            if (focusListener == null) {
                focusListener = new KwOnAudioFocusChangeListener();
            }
            int result = audioManager.requestAudioFocus(focusListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // 重新请求一次
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Throwable e) {

        }
    }

    @SuppressLint("NewApi")
    private class KwOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int arg) {
            // Every kind of loss, including the one that allows ducking, pauses playback; all
            // three kinds of gain reach resume.
            switch (arg) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    LogMgr.error("onAudioFocusChange",
                            "AudioManager.AUDIOFOCUS_LOSS");
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A change of 0 is handled the same way as a transient loss.
                case 0:
                    // 暂时失去播放焦点
                    LogMgr.error("onAudioFocusChange",
                            "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // 暂时失去焦点
                    LogMgr.error("onAudioFocusChange",
                            "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    pause();
                    break;
                // There is no break here: a full gain falls through the transient-gain log into
                // resume, so it is logged twice.
                case AudioManager.AUDIOFOCUS_GAIN:
                    // 获得焦点
                    LogMgr.error("onAudioFocusChange", "AudioManager.AUDIOFOCUS_GAIN");
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    // 暂时获得焦点
                    LogMgr.error("onAudioFocusChange",
                            "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT");
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    resume();
                    break;
                default:
                    // 其他的...
                    LogMgr.error("onAudioFocusChange", "其他：" + arg);
                    break;
            }
        }

    }

    /**
     * Any ring still playing is stopped first. MediaPlayer.create returns null when the resource
     * cannot be prepared, and in that case nothing plays.
     */
    private void playPayRing() {
        Log.e("playPayRing", "playPayRing");
        releasePayRing();
        payPlayer = MediaPlayer.create(App.getContext(), R.raw.payment4);
        if (payPlayer == null) {
            return;
        }
        // On completion the player is released and payPlayer cleared, so a later releasePayRing
        // does not touch a player that is already released.
        payPlayer.setOnCompletionListener(mediaPlayer ->
                releasePlayer(mediaPlayer)
        );
        payPlayer.start();
    }

    private void releasePayRing() {
        Log.e("playPayRing", "releaseBuyVoice");
        if (payPlayer != null) {
            payPlayer.stop();
            payPlayer.release();
            payPlayer = null;
        }
    }

    /**
     * payPlayer is cleared even when the argument is null.
     */
    private void releasePlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        payPlayer = null;
    }

    /**
     * Restores state from the first recent record. If DbManager holds chapters for that book and
     * the stored index falls inside them, the fields are set directly without playing. Otherwise
     * the list is fetched from the server, and the callback sets the fields and runs
     * playChaptersWithCharge.
     */
    protected void loadRecent() {
        List<RecentBean> recentBeans = KwTsApi.getRecentMgr().getAll();
        LogMgr.info("PlayHelper", "loadData recentBeans:"
                + (recentBeans == null ? 0 : recentBeans.size()));
        if (recentBeans == null || recentBeans.size() <= 0) {
            return;
        }

        RecentBean bean = recentBeans.get(0);
        // mCount holds the list size that buildRecentBean saved, so a single page of that size
        // asks for the whole list.
        ChapterListParam param = new HttpParam.ChapterListBuilder()
                .setBookId("" + bean.mBookId)
                .setPageNum(0)
                .setPageSize(bean.mCount)
                .build();


        List<ChapterBean> beans = DbManager.getInstance().getChapters(bean.mBookId);
        int index = bean.mIndex;
        // A stored index outside the local list is treated as if no local data existed.
        if (beans == null || index < 0 || index >= beans.size()) {
            LogMgr.info("PlayHelper", "loadData 本地没有章节信息，正在从服务加载");
            KwTsApi.fetchChapterList(param, new KwTsApi.OnFetchCallback<ChapterListInfo>() {

                @Override
                public void onFetched(ResultInfo resultInfo, @Nullable ChapterListInfo response) {
                    LogMgr.info("PlayHelper", "loadData 服务器加载章节信息：" + resultInfo.code + " msg： " + resultInfo.message
                            + " original msg:" + resultInfo.data);
                    // curBook is set even when the response is null; chapters then keeps its
                    // previous contents.
                    curBook = bean;
                    if (response != null) {
                        chapters = response.getChapterBeans();
                        duration = bean.mDuration;
                        chapterIndex = bean.mIndex;
                        progress = bean.mProgress;
                        // Example: a stored index of 12 with a 10-chapter list falls back to
                        // chapter 0 at position 0.
                        if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
                            chapterIndex = 0;
                            progress = 0;
                        }
                        if (chapters.isEmpty()) {
                            return;
                        }
                        curChapter = chapters.get(chapterIndex);
                        // With needUpdate false, the charge callback saves the fetched list to
                        // DbManager and notifies observers. It does not start playback.
                        playChaptersWithCharge(false, false, bean, chapters);
                    }
                }
            }, null);
        } else {
            chapterIndex = index;
            curBook = bean;
            chapters = beans;
            duration = bean.mDuration;
            progress = bean.mProgress;
            curChapter = chapters.get(chapterIndex);
            LogMgr.info("PlayHelper", "loadData 数据已从本地加载" + "mCurChapter = " + curChapter.mName
                    + ";mCurPlayDuration" + duration + ";mCurChapters.size=" + chapters.size());
        }
    }

    /**
     * The state is 0 with no download record, 1 for a record that has not completed, and 2 once it
     * has completed. At 2, mFilePath is set to the download path if that file exists, and to null
     * if it does not.
     */
    private void updateCacheState(ChapterBean chapterBean) {
        int state = 0;
        DownloadBean downloadInfo = KwTsApi.getTsDownloader().getDownloadBean(chapterBean.mRid);
        if (downloadInfo != null) {
            String path = null;
            if (KwFileUtils.fileExists(downloadInfo.downloadPath)) {
                path = downloadInfo.downloadPath;
            }
            if (downloadInfo.status == DownloadState.COMPLETED) {
                chapterBean.mFilePath = path;
                state = 2;
            } else {
                state = 1;
            }
        }

        chapterBean.mCacheState = state;
    }

    /**
     * Writes a snapshot from buildRecentBean to the recent manager, and does nothing while no book
     * is set. src is only logged, except for the case below.
     */
    private void saveRecent(String src) {
        if (curBook == null) {
            return;
        }
        RecentBean bean = buildRecentBean();
        if (bean == null) {
            return;
        }
        if ("playShowTips".equals(src)) {
            // The record written when a chapter starts gets an access time one second later than
            // the time buildRecentBean stamped.
            bean.mLastAccessTime++;
        }
        LogMgr.debug("saveRecent", "action:" + src + " " + bean.mName + " " + bean.mBookId + " "
                + bean.mChapterTitle + " "
                + bean.mRid
                + "  " + bean.mProgress
                + "  " + src);
        KwTsApi.getRecentMgr().save(bean);
    }

    /**
     * Applies the per-book skip times, stops the proxy, updates the fields, saves the recent
     * record and plays. It then prefetches the next chapter and may fetch more chapters. Returns
     * false when the book, the chapter or the proxy is missing.
     */
    private boolean playChapter(BookBean bookBean, ChapterBean chapterBean, int position) {
        if (bookBean == null || chapterBean == null) {
            return false;
        }

        if (bookBean != null) {
            speed = ConfMgr.getFloatValue("PlayControl", "tingshuPlaySpeed" + bookBean.mBookId, 1.0f);
        }

        releasePayRing();
        loadPending = true;

        curBook = bookBean;
        curChapter = chapterBean;
        if (TextUtils.isEmpty(curChapter.mArtist)) {
            curChapter.mArtist = curBook.mArtist;
        }

        boolean fromStart = position == 0;
        if (position == 0) {
            // Example: with a skip-start of 5000 and a 300-second chapter, playback starts at
            // 5000, because 5000 is not above 300000. A skip-start longer than the chapter falls
            // back to 0.
            position = (int) SkipTimeController.getInstance().getSkipStart(bookBean.mBookId);
            int mCurPlayDuration = curChapter.mDuration * 1000;
            if (mCurPlayDuration != 0 && position > mCurPlayDuration) {
                position = 0;
            }
        }
        // Example: with skip-end 10000, position 5000 and a 10-second chapter, 15000 >= 10000, so
        // the chapter is skipped without playing. A chapter of unknown length (mDuration 0) is
        // never skipped here.
        int skipEnd = (int) SkipTimeController.getInstance().getSkipEnd(bookBean.mBookId);
        if (curChapter.mDuration > 0 && skipEnd + position >= curChapter.mDuration * 1000) {
            // Replay mode starts this chapter again from its skip-start; one that the skips leave
            // nothing of stops there instead of replaying itself without end.
            return !(playMode == 0 && fromStart) && skipChapter(true, 1);
        }
        // This runs before play, so mCacheState and mFilePath are current when the chapter reaches
        // the proxy.
        updateCacheState(chapterBean);

        PlayProxy playProxy = MainService.getPlayProxy();
        if (playProxy == null) {
            return false;
        }

        playProxy.stop();

        duration = curChapter.mDuration * 1000;
        progress = position;
        // When resuming from a recent record, duration and progress are taken from the record
        // instead of the chapter, but the proxy still receives the position computed above.
        if (bookBean instanceof RecentBean) {
            RecentBean recentBean = (RecentBean) bookBean;
            duration = recentBean.mDuration;
            progress = recentBean.mProgress;
            curBook = new BookBean();
            curBook.setBook(bookBean);

        }

        // The save runs after the fields are updated, so the record names the chapter now
        // starting.
        saveRecent("playShowTips");
        playProxy.play(bookBean, chapterBean, position);

        prepareNextChapter();

        fetchNearChapters(false, true);

        return true;
    }

    /**
     * Runs only in mode 1 and only when a next chapter exists; it asks the proxy to prefetch that
     * chapter.
     */
    private void prepareNextChapter() {
        if (playMode == 1) {
            int nextIndex = chapterIndex + 1;
            if (nextIndex >= chapters.size()) {
                return;
            }
            ChapterBean chapterBean = chapters.get(nextIndex);
            MainService.getPlayProxy().prefetch(curBook, chapterBean);
        }

    }

    /**
     * Advances the index, wrapping from the last chapter (or an out-of-range index) to 0. Example:
     * index 4 of 5 becomes 0. Duration is reset so that playChapterWithCharge's end-of-chapter
     * check does not fire.
     */
    private boolean playNextChapter() {
        if (chapterIndex < chapters.size() - 1 && chapterIndex >= 0) {
            chapterIndex++;
        } else {
            chapterIndex = 0;
        }
        curChapter = chapters.get(chapterIndex);
        progress = 0;
        duration = 0;
        onLoadingChanged(true);
        return playChapterWithCharge(curBook, curChapter, 0);
    }

    /**
     * Steps back, wrapping from the first chapter to the last. Example: with 5 chapters, index 0
     * is first set to 5 and then decremented to 4.
     */
    private boolean playPreviousChapter() {
        if (chapterIndex > chapters.size() - 1 || chapterIndex <= 0) {
            chapterIndex = chapters.size();
        }

        chapterIndex--;

        curChapter = chapters.get(chapterIndex);
        progress = 0;
        duration = 0;
        onLoadingChanged(true);
        return playChapterWithCharge(curBook, curChapter, 0);
    }

    /**
     * Snapshot of the current book, chapter and position. Book fields fall back to defaults when
     * no book is set, and progress is stored only when the duration is known.
     */
    private RecentBean buildRecentBean() {
        RecentBean bean = new RecentBean();

        bean.mRid = getCurChapter() != null ? getCurChapter().mRid : -1;
        bean.mChapterTitle = getCurChapter() != null ? getCurChapter().mName : "";
        bean.mIndex = chapterIndex;
        if (duration == 0) {
            bean.mDuration = 0;
            bean.mProgress = 0;
        } else {
            bean.mDuration = duration;
            bean.mProgress = progress;
        }

        bean.mBookId = curBook != null ? curBook.mBookId : -1;
        bean.mName = curBook != null ? curBook.mName : "";
        bean.mTitle = curBook != null ? curBook.mTitle : "";
        bean.mArtist = curBook != null ? curBook.mArtist : "佚名";
        // loadRecent later uses this count as its page size.
        bean.mCount = chapters != null ? chapters.size() : 0;
        bean.mImgUrl = curBook != null ? curBook.mImgUrl : "";
        bean.mSummary = curBook != null ? curBook.mSummary : "";
        bean.mPid = curBook != null ? curBook.mPid : 0;
        bean.mCnt = curBook != null ? curBook.mCnt : 0;
        bean.mScore = curBook != null ? curBook.mScore : 0;
        bean.psrc = curBook != null ? curBook.psrc : "";
        bean.lsrc = curBook != null ? curBook.lsrc : "";
        bean.dataType = curBook != null ? curBook.dataType : 0;
        bean.mType = curBook != null ? curBook.mType : 0;

        bean.mLastAccessTime = (int) (System.currentTimeMillis() / 1000);

        return bean;
    }

    @Override
    public void setSpeed(float s) {
        Log.e("cmbs11","倍速为"+s);
        setProxySpeed(s);
        speed = s;
        if (curBook != null) {
            ConfMgr.setFloatValue("PlayControl", "tingshuPlaySpeed" + curBook.mBookId, speed, false);
        }
        MessageManager.getInstance().syncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {

                    @Override
                    public void call() {
                        ob.onSpeedChanged(speed);
                    }
                });
    }

    @Override
    public void onProgress(final int duration, final int current, final int bufferingProgress) {
        MessageManager.getInstance().syncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {
                    public void call() {
                        ob.onTimeUpdate(duration, current, bufferingProgress);
                    }
                });

        progress = current;
        bufferedProgress = bufferingProgress;

        // The post-increment means the save happens on the 31st tick, while the counter reads 30;
        // the counter is then reset, so every 31 ticks produce one save.
        if (saveCounter++ >= 30) {
            saveRecent("progress");
            saveCounter = 0;
        }

        // Example: with skip-end 10000 and a 300-second chapter, the chapter completes once
        // progress reaches 290000.
        if (curBook != null && curChapter.mDuration > 0) {
            if ((int) SkipTimeController.getInstance().getSkipEnd(curBook.mBookId) + progress
                    >= curChapter.mDuration * 1000) {
                onPlayComplete(true, null, PlayContent.TINGSHU.ordinal());
            }
        }
    }

    @Override
    public void onPrepared(long duration) {
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {
                    @Override
                    public void call() {
                        ob.onPlayPause();
                    }
                });
        if (curBook != null) {
            speed = ConfMgr.getFloatValue("PlayControl", "tingshuPlaySpeed" + curBook.mBookId, 1.0f);
        }
        Log.e("cmbs22", "倍速为" + speed);
        setProxySpeed(speed);
    }

    @Override
    public void onError(final ErrorCode code) {
        if (playSource == 2
                || playSource == 1) {
            switch (code) {
                case VIP:
                case ALBUM_VIP:
                case SONG_VIP:
                case ALBUM:
                case SONG:
                    requestAudioFocus();
                    playPayRing();
                    break;
                default:
            }
        }

        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {
                    @Override
                    public void call() {
                        // The book and chapter ids are read when the message is delivered, not
                        // when the error happens.
                        ob.onPlayError(code, curBook.mBookId,
                                curChapter.mRid);
                    }
                });
    }

    @Override
    public void onPlayEvent(String arg0, long arg1) {
    }

    @Override
    public void onLoadingChanged(final boolean loading) {
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {

                    @Override
                    public void call() {
                        ob.onBufferingChanged(loading);
                    }
                });

    }

    @Override
    public void onBufferChanged(final boolean isBuffering) {

        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {

                    @Override
                    public void call() {
                        ob.onPlayStateChanged(isBuffering);
                    }
                });

    }

    @Override
    public void onPlayComplete(final boolean loop, final String extra, final int countId) {
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {
                    @Override
                    public void call() {
                        ob.onLoopChanged(loop);
                    }
                });

        skipChapter(true, 1);
    }

    /**
     * Charge-check callbacks. Both execute and onChaptersLoaded play the book and position given
     * at construction, with curChapter as it is when the callback runs.
     */
    class PlayChargeBean extends AbstractChargeBean {

        PlayChargeBean(BookBean book, ChapterBean bean, int position) {
            super(book, bean, position);
        }

        @Override
        public void execute() {
            PlayHelper.this.playChapter(book, PlayHelper.this.curChapter,
                    position);
        }

        @Override
        public void onError(ErrorCode error) {
            PlayHelper.this.onError(error);
        }

        @Override
        public void onChaptersLoaded(List<ChapterBean> chapterBeans) {
            PlayHelper.this.playChapter(book, PlayHelper.this.curChapter,
                    position);
        }

        @Override
        public void onChaptersUpdated(List<ChapterBean> chapterBeans) {
        }
    }

    /**
     * Makes the chapter current, stops the player, notifies start and runs the charge check. When
     * the chapter may be played at once it plays from position directly. Otherwise it returns false
     * and reports NO_NETWORK when offline.
     */
    private boolean playChapterWithCharge(BookBean book, ChapterBean bean, int position) {
        if (book == null || bean == null) {
            return false;
        }

        boolean isEnded = false;

        // Example: with duration 600000, any position from 599000 on counts as ended. It restarts
        // at 0 on the last chapter in mode 1, and otherwise becomes 597000, three seconds before
        // the end.
        if (duration != 0 && position >= duration - 1000) {
            isEnded = true;
        }

        if (duration != 0 && isEnded) {
            boolean isSingleMode = (playMode == 1);
            if (chapters != null && chapterIndex == chapters.size() - 1 && isSingleMode) {
                position = 0;
            } else {
                position = duration - 3 * 1000;
            }
        }

        curBook = book;
        curChapter = bean;
        if (TextUtils.isEmpty(curChapter.mArtist)) {
            curChapter.mArtist = curBook.mArtist;
        }

        // The current chapter is stopped before the charge check, so the previous one does not
        // keep playing while the check is pending.
        stop();
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {
                    @Override
                    public void call() {
                        ob.onPlayStart();
                        ob.onChapterChanged(chapterIndex);
                    }
                });
        PlayChargeBean bean1 = new PlayChargeBean(book, bean, position);
        // When the check does not pass at once, the PlayChargeBean callbacks may later call
        // playChapter themselves.
        boolean isCharged = ChargeUtil.chargeForPlay(bean1);
        if (isCharged) {
            return playChapter(curBook, curChapter, position);
        } else {
            if (!NetworkStateUtil.isAvailable()) {
                MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                        new MessageManager.Caller<IPlayControlObserver>() {
                            @Override
                            public void call() {
                                ob.onPlayError(
                                        ErrorCode.NO_NETWORK, curBook.mBookId, curChapter.mRid);
                            }
                        });
            }
        }
        return false;
    }

    @Override
    public void playChaptersWithCharge(boolean needUpdate, boolean seek, final BookBean book, final List<ChapterBean> chapterBeans) {
        AbstractChargeBean bean = new AbstractChargeBean(book, chapterBeans) {
            @Override
            public void onError(ErrorCode error) {
                notifyChaptersLoaded(seek, null, 10054);
            }

            @Override
            public void onChaptersLoaded(List<ChapterBean> list) {
                Log.e("chenmingPay","resueme");
                if (needUpdate) {
                    Log.e("PlayHelper", "往播放列表插入");
                    // Seek batches lie after the current list and are appended. Other batches are
                    // prepended, and the stored list, kept in the list's order, is written anew.
                    if (seek) {
                        PlayHelper.this.chapters.addAll(chapterBeans);
                        DbManager.getInstance().insertChapters(chapterBeans);
                    } else {
                        PlayHelper.this.chapters.addAll(0, chapterBeans);
                        // Prepending shifts the current chapter, so the index moves by the batch
                        // size. Example: index 3 with 50 chapters prepended becomes 53.
                        chapterIndex += chapterBeans.size();
                        DbManager.getInstance().saveChapters(PlayHelper.this.chapters);
                    }
                } else {
                    // Without needUpdate the batch is saved as the whole stored list for the book,
                    // as loadRecent's server path needs.
                    DbManager.getInstance().saveChapters(chapterBeans);
                }

                notifyChaptersLoaded(seek, chapterBeans, 1000);
            }

            @Override
            public void onChaptersUpdated(List<ChapterBean> list) {

            }

            @Override
            public void execute() {
                Log.e("chenmingPay","netFailed");
                notifyChaptersLoaded(seek, chapterBeans, 10054);
            }
        };
        ChargeUtil.chargeForQueryDownload(bean, false);
    }

    /**
     * Tells observers synchronously whether a batch arrived and with which code. Because it then
     * clears fetching, every path that sets fetching must end here before another fetch can start.
     */
    private void notifyChaptersLoaded(final boolean seek, final List<ChapterBean> chapterBeans, final int code) {
        MessageManager.getInstance().syncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {
                    public void call() {
                        ob.onChaptersLoaded(seek, chapterBeans, code);
                    }
                });

        fetching = false;
    }

    /**
     * Fetches up to 50 chapters next to the current list, either after it (seek) or before it. A
     * fetch is skipped when one is already running, when the list is empty, or when needUpdate is
     * false and the index is still far from the end.
     */
    private void fetchNearChapters(final boolean needUpdate, final boolean seek) {
        if (fetching) {
            LogMgr.info("PlayHelper", "other check instance is running");
            // This busy reply leaves fetching set, so the request already running still owns the
            // flag.
            MessageManager.getInstance().syncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                    new MessageManager.Caller<IPlayControlObserver>() {
                        @Override
                        public void call() {
                            ob.onChaptersLoaded(seek, null, 1000);
                        }
                    });
            return;
        }

        int size = chapters.size();
        if (curBook == null || chapters == null || size <= 0) {
            notifyChaptersLoaded(seek, null, 1000);
            return;
        }

        // Example: with 30 chapters, index 20 (<= 20) returns without fetching, while index 21
        // starts a fetch.
        if (!needUpdate && chapterIndex <= size - 10) {
            LogMgr.info("PlayHelper", "now play pos is " + chapterIndex + " total is " + size);
            return;
        }

        ChapterBean first = chapters.get(0);
        ChapterBean last = chapters.get(size - 1);
        fetching = true;
        final HttpParam.NearOfTheChapterBuilder builder = new HttpParam.NearOfTheChapterBuilder();
        // A seek continues after the last chapter; otherwise the fetch reaches before the first
        // chapter.
        if (seek) {
            builder.setRid("" + last.mRid);
        } else {
            builder.setRid("" + first.mRid);
        }
        builder.setContinue(seek ? "1" : "2");
        // Index order when the list ascends by mIndex, reverse otherwise.
        if (first.mIndex <= last.mIndex) {
            builder.setSortByType(NearOfTheChapterParam.SORT_TYPE_INDEX);
        } else {
            builder.setSortByType(NearOfTheChapterParam.SORT_TYPE_REVERSE);
        }
        builder.setFetchCount(50);
        KwTsApi.fetchNearOfTheChapter(builder.build(),
                new KwTsApi.OnFetchCallback<List<ChapterBean>>() {

                    @Override
                    public void onFetched(ResultInfo resultInfo, @Nullable List<ChapterBean> response) {
                        // 1000 is the only result code accepted as success; anything else reports
                        // 10054 with no list.
                        if (response == null || resultInfo.code != 1000) {
                            notifyChaptersLoaded(seek, null, 10054);
                            return;
                        }

                        if (response.size() > 0) {
                            // A non-empty batch goes through the charge query before it is merged
                            // into the list.
                            playChaptersWithCharge(true, seek, curBook, response);
                        } else {
                            notifyChaptersLoaded(seek, null, 1000);
                        }
                    }
                },
                null);
    }

    @Override
    public boolean playPrevious() {
        if (curChapter == null || chapters.size() <= 0) {
            return false;
        }
        return playPreviousChapter();
    }

    @Override
    public boolean seekTo(int pos) {
        return MainService.getPlayProxy().seekTo(pos);
    }

    @Override
    public boolean playBook(BookBean bean, List<ChapterBean> chapterBeans, int index, int pos) {
        BookBean book = new BookBean(bean);
        // The outgoing book's position is saved before any validation, so it is stored even when
        // this call returns false.
        saveRecent("prePlay");
        if (book.mBookId == 0 || chapterBeans == null || chapterBeans.size() <= 0 ||
                index < 0 || index >= chapterBeans.size()) {
            return false;
        }

        // Callers may pass back the list object from getChapters. Clearing that same object would
        // empty it before addAll, so it is only copied when it is a different object.
        if (chapters != chapterBeans) {
            chapters.clear();
            chapters.addAll(chapterBeans);
            DbManager.getInstance().saveChapters(chapters);
        }

        ChapterBean bean1 = chapters.get(index);
        chapterIndex = index;

        return playChapterWithCharge(book, bean1, pos);
    }

    @Override
    public boolean skipChapter(boolean isPlaying, int source) {
        playSource = source;

        if (curChapter == null || chapters.size() <= 0) {
            return false;
        }
        fetchNearChapters(false, true);

        if (!isPlaying) {
            return playNextChapter();
        }
        if (playMode == 1) {
            if (chapterIndex != chapters.size() - 1) {
                return playNextChapter();
            } else {
                PlayProxy playProxy = MainService.getPlayProxy();
                if (playProxy != null) {
                    playProxy.stop();
                    MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                            new MessageManager.Caller<IPlayControlObserver>() {
                                @Override
                                public void call() {
                                    ob.onLoopChanged(true);
                                }
                            });
                    return true;
                }
                return false;
            }
        } else if (playMode == 2) {
            return playNextChapter();
        } else if (playMode == 0) {
            // Mode 0 restarts the current chapter from 0, which playChapter turns into the
            // skip-start. The result is true whatever the charge check returns.
            playChapterWithCharge(curBook, curChapter, 0);
            return true;
        }
        // Any mode other than 0, 1 or 2 does nothing.
        return false;
    }


    @Override
    public void pause() {
        if (!initialized) {
            return;
        }
        saveRecent("pause");

        PlayProxy playProxy = MainService.getPlayProxy();
        if (playProxy != null) {
            playProxy.pause();
        }
    }

    @Override
    public boolean resume() {
        if (!initialized) {
            return false;
        }
        if (getStatus() == PlayProxy.Status.PAUSE) {
            PlayProxy playProxy = MainService.getPlayProxy();
            if (playProxy != null) {
                saveRecent("continuePlay");
                return playProxy.resume();
            }
        } else if (getStatus() == PlayProxy.Status.INIT || getStatus() == PlayProxy.Status.STOP) {
            if (curBook != null && curChapter != null) {
                playChapterWithCharge(curBook, curChapter, progress);
                return true;
            }
        } else if (getStatus() == PlayProxy.Status.PLAYING ||
                getStatus() == PlayProxy.Status.BUFFERING) {
            return true;
        }
        return false;
    }

    @Override
    public void stop() {
        if (!initialized) {
            return;
        }
        PlayProxy playProxy = MainService.getPlayProxy();
        if (playProxy != null) {
            playProxy.stop();
        }
    }


    private void setProxySpeed(float s) {
        PlayProxy playProxy = MainService.getPlayProxy();
        if (playProxy == null) {
            return;
        }
        playProxy.setSpeed(s);
    }

    @Override
    public void subscribe() {
        if (KwTsApi.getTsUserInfo().getLoginStatus() != 1) {
            KwToast.show("登录后才能订阅哦～");
            return;
        }

        BookBean book = KwTsApi.getPlayHelper().getCurBook();
        if (book == null) {
            return;
        }
        KwTsApi.getSubscribeMgr().subscribe(book, new ISubscribeMgr.OnSubscriptCallBack() {

            @Override
            public void onResult(boolean isSubscribe) {

            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    public int getDuration() {
        if (!initialized) {
            return 0;
        }
        if (getStatus() == PlayProxy.Status.INIT && curChapter != null) {
            return duration;
        }

        if (MainService.getPlayProxy() != null) {
            return MainService.getPlayProxy().getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public int getProgress() {
        if (!initialized) {
            return 0;
        }

        if (getStatus() == PlayProxy.Status.INIT && curChapter != null) {
            return progress;
        }

        if (MainService.getPlayProxy() != null) {
            return MainService.getPlayProxy().getPosition();
        } else {
            return 0;
        }
    }

    @Override
    public int getBufferedProgress() {
        if (!initialized) {
            return 0;
        }
        if (getStatus() == PlayProxy.Status.INIT && curChapter != null) {
            return bufferedProgress;
        }

        if (MainService.getPlayProxy() != null) {
            return MainService.getPlayProxy().getBufferedProgress();
        } else {
            return 0;
        }
    }


    @Override
    public PlayProxy.Status getStatus() {
        if (!initialized) {
            return PlayProxy.Status.INIT;
        }

        if (MainService.getPlayProxy() != null) {
            return MainService.getPlayProxy().getStatus();
        } else {
            return PlayProxy.Status.INIT;
        }
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public BookBean getCurBook() {
        return curBook;
    }

    @Override
    public ChapterBean getCurChapter() {
        if (initialized) {
            if (curChapter != null) {
                return curChapter;
            }
            if (chapters != null && chapters.size() > chapterIndex && chapterIndex >= 0) {
                curChapter = chapters.get(chapterIndex);
            }
        }
        return curChapter;
    }

    @Override
    public List<ChapterBean> getChapters() {
        if (!initialized || chapters == null) {
            return null;
        }
        return chapters;
    }

    @Override
    public int getChapterIndex() {
        return chapterIndex;
    }

    @Override
    public void release() {
        saveRecent("release");

        curBook = null;
        curChapter = null;
        chapters.clear();
        chapters = null;
        instance = null;
    }

    @Override
    public void onPrepareStart() {
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {

                    @Override
                    public void call() {
                        ob.onPlayStop();
                    }
                });
    }

    @Override
    public void onPrepareEnd() {
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {

                    @Override
                    public void call() {
                        ob.onPlayNext();
                    }
                });
    }

    @Override
    public void onResumed() {
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {

                    @Override
                    public void call() {
                        ob.onPlayPrevious();
                    }
                });
    }

    @Override
    public void onStopped() {
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {

                    @Override
                    public void call() {
                        ob.onPlayComplete();
                    }
                });
    }

    @Override
    public void onEqualizerChanged(float[] gains, float[] freqs) {
    }


    @Override
    public void onBuffering(final int percent) {
        MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_TINGSHUCONTROL,
                new MessageManager.Caller<IPlayControlObserver>() {

                    @Override
                    public void call() {
                        ob.onProgressChanged(percent);
                    }
                });
    }

    /**
     * Public entry that fetches regardless of the current index; seek chooses whether the batch
     * lies after or before the current list.
     */
    public void loadNearChapters(boolean seek) {
        fetchNearChapters(true, seek);
    }

}
