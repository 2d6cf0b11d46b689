/*
 * Singleton that runs chapter playback. PlayProxy and the runners post calls to it on its message
 * handler's thread. play() prefers a local or cached file over an online stream and drives one
 * reused IjkPlayerPlayCtrl, and results reach the PlayDelegate asynchronously through
 * MessageManager. Audio focus changes and phone call states pause playback and record the cause,
 * so only the matching focus gain or call end resumes it. Effect settings live in effectParam and
 * effectFlags and are pushed to every controller. init must run first, since the audio manager it
 * fetches is used by the focus, volume and mute calls.
 */
package com.zenrevik.tskit.core.play;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.messagemgr.ThreadMessageHandler;
import com.zenrevik.tskit.core.observers.IPlayControlObserver;
import com.zenrevik.tskit.core.play.download.DownCacheMgr;
import com.zenrevik.tskit.core.play.download.DownloadMgr;
import com.zenrevik.tskit.core.play.download.DownloadProxy;
import com.zenrevik.tskit.core.play.ijkplayer.BaseAudioPlayer;
import com.zenrevik.tskit.core.play.ijkplayer.IjkPlayerPlayCtrl;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.EqualizerItem;
import com.zenrevik.tskit.open.bean.PlayLogInfo;
import com.zenrevik.tskit.open.constants.Constants;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.service.AIDLPlayDelegate;
import com.zenrevik.tskit.service.DownloadDelegate;
import com.zenrevik.tskit.service.PlayDelegate;
import com.zenrevik.tskit.utils.ChargeUtil;
import com.zenrevik.tskit.utils.KwFileUtils;
import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.utils.StringUtil;
import com.zenrevik.tskit.utils.toast.KwToast;
import com.zenrevik.tskit.verify.AbstractChargeBean;

import java.util.List;

public final class PlayManager {
    /**
     * Package-private so the volume and mute runners can read it; posted runners read it when they
     * run, so it may be null by then.
     */
    PlayDelegate delegate;
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static PlayManager sInstance = new PlayManager();
    /**
     * When true, the next allowed resume is used up without playing; each focus-loss pause clears
     * it.
     */
    private static volatile boolean focusPending = false;
    private AudioManager audioManager;
    /**
     * Cached by init for the music stream.
     */
    private int maxVolume;
    private KwOnAudioFocusChangeListener focusListener;
    private ThreadMessageHandler messageHandler;
    private IPlayCtrl playCtrl;
    private IjkPlayerPlayCtrl ijkPlayCtrl;
    /**
     * Cache file path of the latest download cacheDelegate reported.
     */
    private String currentPath;
    private String prefetchPath;
    private AudioEffectParam effectParam = new AudioEffectParam();
    /**
     * One flag per sound channel, indexes 0 to 6, handed to every new controller.
     */
    private boolean[] effectFlags = new boolean[7];
    private int playContent = PlayDelegate.PlayContent.MUSIC.ordinal();
    /**
     * Set when a focus loss paused playback; only a focus gain may then resume it.
     */
    private boolean resumeAfterFocusGain = false;
    /**
     * Set when a call paused playback; only call idle may then resume it.
     */
    private boolean resumeAfterCall = false;
    private boolean pauseSuppressed = false;
    /**
     * True while no audio focus is held; requestFocus asks the system only then, and the initial
     * true makes the first play ask.
     */
    private boolean focusReleased = true;//焦点释放
    /**
     * The last chapter play() was given, for the remote player's replay, playAt, next and previous.
     */
    private BookBean curBook;
    private ChapterBean curChapter;
    /**
     * Kept so getPlaySpeed reports the last speed even without a controller.
     */
    private float speed = 1.0f;
    private String source;
    /**
     * Both effects start enabled but with strength 0, so applyEffects sends 0 until a strength is
     * set.
     */
    private boolean bassBoostOn = true;
    private boolean virtualizerOn = true;
    private short bassBoostStrength;
    private short virtualizerStrength;
    private PlayManager() {
    }

    public static void clearFocusPending() {
        focusPending = false;
    }

    /**
     * Returns true once and clears the marker, so a second call returns false until it is set
     * again.
     */
    public static boolean consumeFocusPending() {
        if (focusPending) {
            focusPending = false;
            return true;
        }
        return focusPending;
    }

    /**
     * Broadcasts the focus state to any receiver of this action; this class sends 1 on a focus
     * loss or a call starting, and 2 on a focus grant or a call ending.
     */
    public static void sendAudioFocusState(Context context, int focusState) {
        Intent intent = new Intent("cn.zenrevik.tingshucar.action.AUDIOFOCUS");
        intent.putExtra("play_client_audio_focus_state", focusState);
        context.sendBroadcast(intent);
    }

    /**
     * Id of the download tracked by cacheDelegate; -1 means none.
     */
    private int downloadTaskId = -1;

    /**
     * A focus gain resumes only a pause caused by focus loss, and call idle only a pause caused by
     * a call. Both resume flags are cleared before resuming. A pending focus marker uses up this
     * resume without playing.
     */
    private void resumeIfAllowed(boolean byCall) {
        // Without a controller nothing resumes and both flags stay as they are.
        if (getPlayCtrl() != null) {
            boolean allowByFocus = resumeAfterFocusGain && !byCall;
            boolean allowByCall = byCall && resumeAfterCall;
            if (allowByFocus || allowByCall) {
                clearFocusLossPause();
                resumeAfterCall = false;
                if (!consumeFocusPending()) {
                    resume();
                }
            }
        }
    }

    private long pendingRid = -1;


    /**
     * Prefers the chapter's own file when it exists on disk, then the download cache for this book
     * and chapter; null tells play() to go online.
     */
    private String getLocalPath(BookBean bookBean, ChapterBean chapter) {
    	if (!StringUtil.isEmpty(chapter.mFilePath) && KwFileUtils.fileExists(chapter.mFilePath))
    		return chapter.mFilePath;
    	
    	String cachePath = DownCacheMgr.getCachedPath(bookBean.mBookId, chapter.mRid, null);
    	if (!StringUtil.isEmpty(cachePath))
    		return cachePath;
    	return null;
    }

    /**
     * One IjkPlayerPlayCtrl is created and reused, so effect settings given at creation persist.
     * The handler and delegate are reapplied on every call, so the controller always has the
     * current ones.
     */
    private void initPlayCtrl(boolean savePosition) {
        if (ijkPlayCtrl == null) {
            ijkPlayCtrl = new IjkPlayerPlayCtrl();
            ijkPlayCtrl.setEffectParam(effectParam);
            ijkPlayCtrl.setEffectFlags(effectFlags);
        }

        // Below KitKat position saving is always off, whatever the caller asks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ijkPlayCtrl.setSavePosition(false);
        } else {
            ijkPlayCtrl.setSavePosition(savePosition);
        }

        ijkPlayCtrl.setMessageHandler(messageHandler);
        ijkPlayCtrl.setDelegate(delegate);
        playCtrl = ijkPlayCtrl;
    }

    @SuppressLint("NewApi")
    private class KwOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

        @Override public void onAudioFocusChange(int focusChange) {

            // GAIN and GAIN_TRANSIENT only log and fall through to the shared gain handling, which
            // marks focus held and resumes a pause caused by focus loss.
            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    LogMgr.logError("onAudioFocusChange", "AudioManager.AUDIOFOCUS_GAIN");
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    LogMgr.logError("onAudioFocusChange", "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT");
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    focusReleased = false;
                    resumeIfAllowed(false);
                    break;

                // A ducking loss is only logged; playback continues.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    LogMgr.logError("onAudioFocusChange",
                            "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;

                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    LogMgr.logError("onAudioFocusChange",
                            "AudioManager.AUDIOFOCUS_REQUEST_FAILED");
                    // 继续按暂时失去焦点处理
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    LogMgr.logError("onAudioFocusChange", "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                    
                    sendAudioFocusState(App.getApplication(), 1);
                    
                    // Marks focus released before pausing; onLostAudioFocus then records that a
                    // focus gain may resume.
                    focusReleased = true;
                    onLostAudioFocus(false);
                    break;

                // A permanent loss is handled like a transient one, so a later gain can still
                // resume playback.
                case AudioManager.AUDIOFOCUS_LOSS:
                    LogMgr.logError("onAudioFocusChange", "AudioManager.AUDIOFOCUS_LOSS");
                    sendAudioFocusState(App.getApplication(), 1);
                    onLostAudioFocus(false);
                    focusReleased = true;
                    break;

                default:
                    LogMgr.logError("onAudioFocusChange", "其他：" + focusChange);
                    break;
            }
        }
    }

    private class KwPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Call idle resumes only a pause that a call caused; ringing or off-hook pauses and
            // marks the pause as caused by a call.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    sendAudioFocusState(App.getApplication(), 2);
                    resumeIfAllowed(true);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    sendAudioFocusState(App.getApplication(), 1);
                    onLostAudioFocus(true);
                    break;
                default:
                    break;
            }
        }

    }

    public static PlayManager getInstance() {
        return sInstance;
    }

    /**
     * Must run before play, volume or focus calls, since they use audioManager. An exception while
     * registering the call listener is swallowed, and call-based pausing then never happens.
     */
    public void init(ThreadMessageHandler handler) {
        this.messageHandler = handler;
        this.audioManager = (AudioManager) App.getApplication().getSystemService(Context.AUDIO_SERVICE);
        this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        TelephonyManager tm = (TelephonyManager) App.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            tm.listen(new KwPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
        }
    }

    /**
     * Stops whatever is playing first, so even a request rejected below ends the current chapter.
     */
    public void play(final BookBean bookBean, final ChapterBean chapter, int startPosition) {
        playContent = PlayDelegate.PlayContent.TINGSHU.ordinal();//有声内容
        
        IPlayCtrl playCtrl = getPlayCtrl();//播放控制器
        if (playCtrl != null)//重置播放控制器
            playCtrl.stop();

        // A null book or chapter goes to the delegate as DECODE_FAILE through notifyError.
        if (bookBean == null) {
            notifyError(PlayDelegate.ErrorCode.DECODE_FAILE);//解码错误
            return;
        }

        if (chapter == null) {
            notifyError(PlayDelegate.ErrorCode.DECODE_FAILE);//解码错误
            return;
        }
        
        // A focus refusal goes to the play-control observers rather than the delegate, with a
        // toast, and curBook and curChapter keep the previous chapter.
        if (!requestFocus()) {//如果申请焦点的时候失败
        	//获取焦点失败回调
            MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_PLAYCONTROL,
                    new MessageManager.Caller<IPlayControlObserver>() {
                        @Override public void call() {
                            ob.onPlayError(PlayDelegate.ErrorCode.AUDIOFOCUS_REQUEST_FAILD, bookBean.mBookId,
                                    chapter.mRid);
                        }
                    });
            KwToast.show(Constants.AUDIOFOCUS_REQUEST_FAILED);//获取焦点失败Toast提示
            return;
        }

        // Saved only after the checks, so replay, playAt, next and previous use the last chapter
        // that got this far.
        curBook = bookBean;
        curChapter = chapter;
        PlayDelegate.ErrorCode errorCode = PlayDelegate.ErrorCode.SUCCESS;
        
        initPlayCtrl(false);//初始化播放控制器
        // -1 clears any start position left from an earlier play.
        getPlayCtrl().setStartPosition(-1);//重置起始播放位置
        
        String path = getLocalPath(bookBean, chapter);//获取本地地址
        if (StringUtil.isEmpty(path)) {//没有缓存在线播放
            errorCode = getPlayCtrl().playOnline(bookBean, chapter, startPosition);
        } else {//播放本地
        	// Writing the path back means later plays of this chapter object take getLocalPath's
        	// first branch while the file exists.
        	chapter.mFilePath = path;//将本地地址保存到chapter中
            errorCode = getPlayCtrl().playLocal(bookBean, chapter, startPosition);
        }

        // Errors are posted, and the playing-state notice below still follows.
        if (errorCode != PlayDelegate.ErrorCode.SUCCESS) {
            notifyError(errorCode);
        }

        // A prefetch for another chapter is cancelled and its file deleted, while one for this
        // chapter is kept. For example, with prefetchRid 42, playing rid 43 cancels it and playing
        // rid 42 does not.
        if (prefetchRid != -1 && chapter.mRid != prefetchRid) {
            cancelPrefetch();
            clearPendingPath();
        }

        // false means not paused, so the delegate hears onPlayStateChanged(true).
        notifyPlayState(false);
    }

    /**
     * Posts the playing state even when there is no controller to play.
     */
    public void playAt(long rid, String path, int startPos) {
        notifyPlayState(false);
        if (getPlayCtrl() != null)
            getPlayCtrl().playAt(rid, path, startPos);
    }

    /**
     * Stored first, so the speed survives even without a controller.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (getPlayCtrl() != null)
            getPlayCtrl().setSpeed(speed);
    }

    public void seekTo(int progress) {
        if (getPlayCtrl() != null)
            getPlayCtrl().seekTo(progress);
    }

    /**
     * The delegate is checked when posting; the runner logs anything the call throws.
     */
    private void notifyPlayState(final boolean isPause) {
        if (delegate != null) {
            MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                @Override public void call() {
                    try {
                        delegate.onPlayStateChanged(!isPause);
                    } catch (Throwable e) {
                        LogMgr.logThrowable("PlayManager", e);
                    }
                }
            });
        }
    }

    /**
     * Stored in effectParam for new controllers and in the static BaseAudioPlayer.equalizerItem,
     * then applied to the current controller if there is one.
     */
    public void setEqualizer(EqualizerItem equalizerItem) {
        effectParam.equalizer = equalizerItem;
        BaseAudioPlayer.equalizerItem = equalizerItem;
        if (ijkPlayCtrl != null)
            ijkPlayCtrl.setEqualizer(equalizerItem);
    }

    /**
     * Posted; the delegate is checked when the runner runs, and any exception it throws is
     * dropped.
     */
    protected void notifyError(final PlayDelegate.ErrorCode errorCode) {
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                if (delegate != null)
                    try {
                        delegate.onPlayFailed(errorCode);
                    } catch (Throwable e) {
                    }
            }
        });
    }

    private IPlayCtrl getPlayCtrl() {
        return playCtrl;
    }

    /**
     * The existing controller gets the new delegate now, and later controllers get it through
     * initPlayCtrl.
     */
    public void setDelegate(PlayDelegate delegate) {
        this.delegate = delegate;
        if (ijkPlayCtrl != null)
            ijkPlayCtrl.setDelegate(delegate);
    }

    /**
     * The remote player's client gets the player's events through its binder.
     */
    public void setPlayDelegate(AIDLPlayDelegate binder) {
        setDelegate(binder == null ? null : new RemotePlayDelegate(binder));
    }

    public void setEqualizerBand(short band) {
        if (ijkPlayCtrl != null) {
            ijkPlayCtrl.setEqualizerBand(band);
        }
    }

    /**
     * Cancels only when a task id is held; -1 marks none.
     */
    public void cancelPendingDownload() {
        if (downloadTaskId > -1) {
            DownloadMgr.cancelTask(downloadTaskId);
            downloadTaskId = -1;
        }
        pendingRid = -1;
    }

    public void stop() {
        if (getPlayCtrl() != null)
            getPlayCtrl().stop();
    }

    /**
     * Like stop, reset only stops the controller, which is kept for the next play.
     */
    public void reset() {
        if (getPlayCtrl() != null)
            getPlayCtrl().stop();
    }

    /**
     * Only a paused player resumes, and only once audio focus is held or granted; otherwise a
     * toast shows and playback stays paused.
     */
    public void resume() {
        if (getPlayCtrl() != null && getPlayCtrl().getStatus() == PlayProxy.Status.PAUSE) {
            if (requestFocus()) {
                getPlayCtrl().resume();
            } else {
                KwToast.show(Constants.AUDIOFOCUS_REQUEST_FAILED);
            }
        }
    }

    public PlayProxy.Status getStatus() {
        // INIT when no controller exists, as before the first play or after releasePlayer.
        return getPlayCtrl() == null ? PlayProxy.Status.INIT : getPlayCtrl().getStatus();
    }

    public void pause() {
        if (getPlayCtrl() == null)
            return;
        // Only playing or buffering pauses; other states are left as they are.
        if (getPlayCtrl().getStatus() == PlayProxy.Status.PLAYING || getPlayCtrl().getStatus() == PlayProxy.Status.BUFFERING) {
            getPlayCtrl().pause();
        }
    }

    public int getPosition() {
        return getPlayCtrl() == null ? 0 : getPlayCtrl().getPosition();
    }

    public int getDuration() {
        return getPlayCtrl() == null ? 0 : getPlayCtrl().getDuration();
    }

    public int getBufferPercent() {
        return getPlayCtrl() == null ? 0 : getPlayCtrl().getBufferPercent();
    }

    public int getVolume() {
        // Needs init to have set audioManager.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public boolean isMuted() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    /**
     * Sets the music stream's volume and tells the delegate the new volume (VolumeRunner).
     */
    public void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        VolumeRunner runner = new VolumeRunner();
        runner.manager = this;
        MessageManager.getInstance().asyncRun(runner);
    }

    /**
     * The player's own volume, 1 for full.
     */
    public void setVolumeScale(float scale) {
        // Scale 0.5 gives 50 on both channels, and 0.333 truncates to 33.
        effectParam.leftVolume = (int) (scale * 100);
        effectParam.rightVolume = effectParam.leftVolume;
        applyEffects();
    }

    public boolean isPlaying() {
        return getStatus() == PlayProxy.Status.PLAYING;
    }

    public int getBufferedPosition() {
        // Integer math: 200000 ms at 40 percent gives 200000 * 40 / 100 = 80000.
        return getDuration() * getBufferPercent() / 100;
    }

    public float getPlaySpeed() {
        return speed;
    }

    /**
     * Where the current playing was started from; it goes into the play log.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public PlayLogInfo getPlayLogInfo() {
        // Position and source as they are at the time of the call.
        return new PlayLogInfo(getPosition(), source);
    }

    /**
     * Plays the current chapter again from position, in milliseconds.
     */
    public void playAt(int position) {
        play(curBook, curChapter, position);
    }

    public void replay() {
        playAt(0);
    }

    public void next() {
        playNear("1");
    }

    public void previous() {
        playNear("2");
    }

    /**
     * Asks the server for the chapter after ("1") or before ("2") the current one and, once the
     * charge check (as for the app's own next) allows it, plays it on this player's thread; a
     * refusal reaches the delegate as an error. At either end of the book nothing changes.
     */
    private void playNear(String isContinue) {
        // Captured now, so the chapter found is played with the book that was current when the
        // request was made.
        final BookBean book = curBook;
        if (book == null || curChapter == null) {
            return;
        }
        HttpParam.NearOfTheChapterBuilder builder = new HttpParam.NearOfTheChapterBuilder();
        builder.setRid("" + curChapter.mRid);
        builder.setContinue(isContinue);
        builder.setFetchCount(1);
        KwTsApi.fetchNearOfTheChapter(builder.build(), new KwTsApi.OnFetchCallback<List<ChapterBean>>() {
            @Override
            public void onFetched(ResultInfo resultInfo, @Nullable final List<ChapterBean> response) {
                // A null or empty answer ends here without telling the delegate.
                if (response == null || response.isEmpty()) {
                    return;
                }
                AbstractChargeBean charge = new AbstractChargeBean(book, response.get(0)) {
                    @Override
                    public void execute() {
                        onChaptersLoaded(chapters);
                    }

                    @Override
                    public void onChaptersLoaded(final List<ChapterBean> chapterBeans) {
                        // Play runs on this manager's handler thread, not on the thread that
                        // delivered the answer.
                        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), new MessageManager.Runner() {
                            @Override
                            public void call() {
                                play(book, chapterBeans.get(0), 0);
                            }
                        });
                    }

                    @Override
                    public void onChaptersUpdated(List<ChapterBean> chapterBeans) {
                    }

                    @Override
                    public void onError(PlayDelegate.ErrorCode errorCode) {
                        notifyError(errorCode);
                    }
                };
                // When chargeForPlay refuses and the network is down, NO_NETWORK is reported; with
                // the network up, nothing is reported from this line.
                if (ChargeUtil.chargeForPlay(charge)) {
                    charge.execute();
                } else if (!NetworkStateUtil.isAvailable()) {
                    notifyError(PlayDelegate.ErrorCode.NO_NETWORK);
                }
            }
        }, null);
    }

    /**
     * Stops and drops the controller; the next play creates a new one.
     */
    public void releasePlayer() {
        // effectParam and effectFlags survive, so the next controller gets the same sound
        // settings.
        stop();
        ijkPlayCtrl = null;
        playCtrl = null;
    }

    /**
     * Effect settings are kept in effectParam and effectFlags, which every new player gets, and are
     * handed to the current player at once.
     */
    private void applyEffects() {
        // Strength is kept while an effect is off: strength 600 with bass boost off sends 0, and
        // turning it back on sends 600.
        effectParam.bassBoost = bassBoostOn ? bassBoostStrength : 0;
        effectParam.reverb = virtualizerOn ? virtualizerStrength : 0;
        if (ijkPlayCtrl != null) {
            ijkPlayCtrl.setEffectParam(effectParam);
            ijkPlayCtrl.setEffectFlags(effectFlags);
        }
    }

    /**
     * Mode 5 plays through the equalizer set by setEqualizer; 0 leaves the sound as it is.
     */
    public void enableEqualizer(boolean open) {
        setSoundEffect(open ? 5 : 0);
    }

    public void setSoundEffect(int mode) {
        effectParam.mode = mode;
        applyEffects();
    }

    /**
     * One of the seven sound channel flags (KwIjkPlayer.set3DSound); a value other than 0 turns it
     * on.
     */
    public void setEffectValue(int which, int value) {
        setEffectEnabled(which, value != 0);
    }

    public void setEffectEnabled(int which, boolean enabled) {
        // which must be 0 to 6; otherwise ArrayIndexOutOfBoundsException is thrown before anything
        // changes.
        effectFlags[which] = enabled;
        applyEffects();
    }

    public void enableBassBoost(boolean open) {
        bassBoostOn = open;
        applyEffects();
    }

    /**
     * Strength 1 to 1000; other values turn the effect off.
     */
    public void setBassBoost(short strength) {
        bassBoostStrength = strength;
        applyEffects();
    }

    public void enableVirtualizer(boolean open) {
        virtualizerOn = open;
        applyEffects();
    }

    /**
     * The reverb value drives the Virtualizer (KwIjkPlayer.applyEffectParam).
     */
    public void setVirtualizer(short strength) {
        virtualizerStrength = strength;
        applyEffects();
    }

    public boolean isFocusReleased() {
        return focusReleased;
    }

    /**
     * Nothing happens unless playback is playing or buffering, so a chapter that was already
     * paused stays paused when focus returns or the call ends.
     */
    public void onLostAudioFocus(boolean byCall) {
        boolean canDuck = getPlayCtrl() == null ? false
                : (getPlayCtrl().getStatus() == PlayProxy.Status.PLAYING || getPlayCtrl().getStatus() == PlayProxy.Status.BUFFERING);
        if (canDuck) {
            pause();
            // Clears any pending marker, so the later allowed resume actually plays.
            clearFocusPending();
            if (!byCall) {
                resumeAfterFocusGain = true;
            } else {
                resumeAfterCall = true;
            }
        }
    }

    /**
     * Deletes the prefetched file only if it exists, then forgets the prefetch chapter, task and
     * path.
     */
    private void clearPendingPath() {
        if (KwFileUtils.fileExists(prefetchPath))
            DownCacheMgr.deleteCacheFile(prefetchPath);
        prefetchRid = -1;
        prefetchTaskId = -1;
        prefetchPath = null;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public boolean requestFocus() {
        // With focus already held, no new request is made and nothing is broadcast.
        if (!focusReleased)
            return true;

        try {
            if (focusListener == null) {
                focusListener = new KwOnAudioFocusChangeListener();
            }

            // An alarm-stream request is made and repeated once if not granted; neither result
            // decides the return value.
            if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_ALARM,
                        AudioManager.AUDIOFOCUS_GAIN);
            }

            // Only the music-stream grant counts: it clears the focus-loss resume flag, marks
            // focus held and broadcasts 2.
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {

                clearFocusLossPause();
                focusReleased = false;

                sendAudioFocusState(App.getApplication(), 2);

                return true;
            }

        } catch (Throwable e) {
        }
        // A refusal or any exception returns false, and focusReleased stays true so the next call
        // asks again.
        return false;
    }

    public void clearFocusLossPause() {
        resumeAfterFocusGain = false;
    }

    /**
     * prefetchPath is kept, so clearPendingPath can still delete its file.
     */
    public void cancelPrefetch() {
        if (prefetchTaskId > -1) {
            DownloadMgr.cancelTask(prefetchTaskId);
            prefetchTaskId = -1;
        }
        prefetchRid = -1;
    }

    /**
     * Chapter id of the running or last finished prefetch; -1 means none.
     */
    private long prefetchRid = -1;

    /**
     * Any running prefetch is cancelled first, even when the new request is then skipped.
     */
    public void prefetch(BookBean bookBean, ChapterBean chapter) {
        if (prefetchTaskId > -1) {
            cancelPrefetch();
        }
        if (bookBean == null || chapter == null) {
            return;
        }

        // Skipped when the chapter is already local or cached, on a metered network, or when
        // either id is not positive.
        String localpath = getLocalPath(bookBean, chapter);
        if (!StringUtil.isEmpty(localpath)) {
            return;
        }

        if (NetworkStateUtil.isMetered())
            return;

        if (bookBean.mBookId > 0 && chapter.mRid > 0) {
            prefetchRid = chapter.mRid;
            // The download reports to prefetchDelegate on this manager's handler.
            prefetchTaskId = DownloadMgr.forGroup(DownloadProxy.DownGroup.TINGSHU).addTask(bookBean, chapter,
                    DownloadProxy.DownType.TSPREFETCH, prefetchDelegate, this.messageHandler.getHandler());
        }
    }

    private int prefetchTaskId = -1;
    /**
     * Records currentPath when a download starts or finishes on a cache file; any finish,
     * successful or not, clears downloadTaskId.
     */
    private DownloadDelegate cacheDelegate = new DownloadDelegate() {

        @Override public void onDownloadFinished(int downTaskId, ErrorCode errorCode, String srcPath) {
            if (errorCode == ErrorCode.SUCCESS) {
                if (DownCacheMgr.isCacheFile(srcPath))
                    currentPath = srcPath;
            }
            downloadTaskId = -1;
        }

        @Override
        public void onDownloadStarted(int downTaskId, String url, String destPath, int filesize, int downedSize, int downedLen, DataSrc dataSrc) {
            if (DownCacheMgr.isCacheFile(destPath))
                currentPath = destPath;
        }

        @Override public void onDownloadProgress(int downTaskId, int a, int b, float f) {}
    };

    /**
     * Tracks the prefetch file: the start supplies its destination path, and a success supplies
     * the final path, which is then posted to the delegate.
     */
    private DownloadDelegate prefetchDelegate = new DownloadDelegate() {
        @Override public void onDownloadFinished(int downTaskId, ErrorCode errorCode, String srcPath) {
            if (errorCode == ErrorCode.SUCCESS) {
                if (!StringUtil.isEmpty(srcPath)) {
                    prefetchPath = srcPath;
                    if (delegate != null) {
                        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                            // The runner reads prefetchPath and prefetchRid when it runs, so it
                            // reports their values at that moment.
                            @Override public void call() {
                                if (delegate != null)
                                    try {
                                        delegate.onPrefetchFinished(prefetchPath, prefetchRid);
                                    } catch (Throwable e) {
                                        LogMgr.logThrowable("PlayManager", e);
                                    }
                            }
                        });
                    }
                }
            }
            // Any finish, failed or not, resets the task id, so the next prefetch has nothing to
            // cancel.
            prefetchTaskId = -1;
        }

        @Override
        public void onDownloadStarted(int downTaskId, String url, String destPath, int filesize, int downedSize, int downedLen, DataSrc dataSrc) {
            if (!StringUtil.isEmpty(destPath)) {
                prefetchPath = destPath;
            }
        }

        @Override public void onDownloadProgress(int downTaskId, int a, int b, float f) {}
    };

}
