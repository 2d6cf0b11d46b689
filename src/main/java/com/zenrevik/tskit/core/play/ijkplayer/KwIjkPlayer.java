/*
 * Wraps one IjkMediaPlayer, created in the constructor, and turns its listener events into an
 * integer state field plus calls on an IjkPlayerCallback. Callers set a data source and prepare,
 * either directly or through prepareIfReady, which resets, re-prepares from the stored source and
 * reapplies the stored surface. They then start, pause, seek and stop, while the listeners update
 * state and forward buffering, playing, completion, seek and error events. Audio effects come from
 * three places: native effect type and equalizer levels on IjkMediaPlayer, Android BassBoost and
 * Virtualizer bound to the player's audio session, and 3D channel routing. stop releases the
 * player and the effects, and after that only the constructor creates a new player.
 */
package com.zenrevik.tskit.core.play.ijkplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.PowerManager;
import android.view.Surface;

import cn.zenrevik.service.remote.kwplayer.Spectrum;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.core.play.AudioEffectParam;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.bean.EqualizerItem;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwFileUtils;

import java.util.ArrayList;

import org.ijkplayer.IMediaPlayer;
import org.ijkplayer.IjkMediaPlayer;

public class KwIjkPlayer {
    private final String tag;
    private IjkMediaPlayer player;
    private Surface surface;
    private String dataSource;
    private Context context;
    private final Object lock;
    /**
     * Values written in this class: 1 by the prepare methods, 2 in onPrepared, 3 by start and by
     * rendering or buffering-end info, 4 by pause, 5 by stop or completion, 8 while buffering, and
     * -1 on error.
     */
    private int state;
    private int targetState;
    /**
     * Starts at -1, so the first buffering update is always forwarded, even one of 0 percent.
     */
    private int bufferPercent;
    /**
     * True from seekTo until onSeekComplete; while set, the buffering start and end callbacks are
     * held back.
     */
    private boolean seeking;
    /**
     * The listeners call this without a null check, so setCallback has to run before any player
     * event arrives.
     */
    private IjkPlayerCallback callback;
    private int videoWidth;
    private int videoHeight;
    private int videoSarNum;
    private int videoSarDen;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private int videoRotation;

    public KwIjkPlayer() {
        this.tag = KwIjkPlayer.class.getCanonicalName();
        this.player = null;
        this.surface = null;
        this.dataSource = null;
        this.context = null;
        this.lock = new Object();
        this.state = 0;
        this.targetState = 0;
        this.bufferPercent = -1;
        this.seeking = false;
        this.callback = null;

        this.initPlayer();
    }

    /**
     * Width and height are read back from the player rather than taken from the arguments; the
     * sample aspect ratio comes from the arguments.
     */
    IMediaPlayer.OnVideoSizeChangedListener videoSizeListener = new IMediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            LogMgr.i(tag, "onVideoSizeChanged: (%d" + width + "x%d)" + height);

            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            videoSarNum = sar_num;
            videoSarDen = sar_den;
        }
    };
    /**
     * Only records the prepared state and the video size; playback begins when a caller invokes
     * start.
     */
    IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(IMediaPlayer mp) {
            LogMgr.i(tag, "onPrepared");
            state = 2;
            targetState = 3;

            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            if (targetState == 3) {
            }
        }

    };
    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(IMediaPlayer mp) {
            LogMgr.i(tag, "onCompletion");
            state = 5;
            targetState = 5;

            callback.onPlayerStopped();
        }
    };
    /**
     * Only impl_err, the second error code, reaches the callback.
     */
    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
            LogMgr.i(tag, "Error: %d" + framework_err + ", %d!" + impl_err);
            state = -1;
            targetState = -1;

            callback.onEncounteredError(impl_err);
            return true;
        }
    };
    /**
     * Forwards a percentage only when it differs from the last one, so repeated reports of the
     * same value produce one callback.
     */
    private IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            if (bufferPercent != percent) {
                LogMgr.i(tag, "CurrentBufferPercentage:" + percent);
                bufferPercent = percent;
                callback.onBuffering(percent);
            }
        }
    };

    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
            LogMgr.i(tag, "onInfo: (%d" + arg1 + ", %d)" + arg2);
            switch (arg1) {
                case 700:
                    LogMgr.i(tag, "onInfo: (MEDIA_INFO_VIDEO_TRACK_LAGGING)");
                    break;
                case 3:
                    LogMgr.i(tag, "onInfo: (MEDIA_INFO_VIDEO_RENDERING_START)");
                    state = 3;
                    break;
                case 10001:
                    videoRotation = arg2;
                    LogMgr.i(tag, "onInfo: (MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + arg2 + ")");
                    break;
                case 701:
                    LogMgr.i(tag, "onInfo: (MEDIA_INFO_BUFFERING_START)");
                    // Buffering is reported only when the state is 3 and no seek is running;
                    // moving to 8 is what lets the matching end event be recognised.
                    if (state == 3 && !seeking) {
                        state = 8;
                        callback.onStartBuffering();
                    }
                    break;
                case 702:
                    LogMgr.i(tag, "onInfo: (MEDIA_INFO_BUFFERING_END)");
                    // Acts only after a reported start moved the state to 8; during a seek the
                    // state still returns to 3 but onEndBuffering is skipped.
                    if (state == 8) {
                        if (!seeking) {
                            callback.onEndBuffering();
                        }
                        state = 3;
                    }
                    break;
                case 703:
                    LogMgr.i(tag, "onInfo: (MEDIA_INFO_NETWORK_BANDWIDTH: " + arg2 + ")");
                    break;
                case 800:
                    LogMgr.i(tag, "onInfo: (MEDIA_INFO_BAD_INTERLEAVING)");
                    break;
                case 801:
                    LogMgr.i(tag, "onInfo: (MEDIA_INFO_NOT_SEEKABLE)");
                    break;
                case 802:
                    LogMgr.i(tag, "onInfo: (MEDIA_INFO_METADATA_UPDATE)");
                    break;
                // onStartPlaying is fired here, on the first rendered audio, not in start().
                case 10002:
                    LogMgr.i(tag, "onInfo: (MEDIA_INFO_AUDIO_RENDERING_START):");
                    state = 3;
                    callback.onStartPlaying();
                    return true;
                // Re-prepares from the stored data source; if none is stored, prepareIfReady
                // returns false and nothing changes.
                case 704:
                    LogMgr.w(tag, "onInfo: (MEDIA_INFO_AUTOSTOPPED):");

                    prepareIfReady();
                    return true;
                case 901:
                    LogMgr.i(tag, "onInfo: (MEDIA_INFO_UNSUPPORTED_SUBTITLE)");
                    break;
                case 902:
                    LogMgr.i(tag, "onInfo: (MEDIA_INFO_SUBTITLE_TIMED_OUT)");
                    break;
            }
            return true;
        }
    };
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            LogMgr.i(tag, "onSeekComplete");
            // The callback runs while seeking is still true; the flag is cleared only afterwards.
            callback.onSeekComplete();
            seeking = false;
        }
    };

    /**
     * Scans every element with no early exit and returns true for an empty array.
     */
    private boolean allTrue(boolean[] bs) {
        boolean ret = true;
        for (boolean b : bs) {
            if (!b) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Creates the player only when none exists, then attaches listeners before setting options.
     * The app home directory option is set only when that directory already exists, and the
     * partial wake lock keeps the CPU running during playback.
     */
    private void initPlayer() {
        if (this.player == null) {
            synchronized (this.lock) {
                this.player = new IjkMediaPlayer();
            }

            this.attachListeners();
            // 自适应 网络差时快速回到播放状态
            this.player.setOption(2, "skip_loop_filter", 0L);
            this.player.setOption(4, "last-high-water-mark-ms", 10000L);
            this.player.setOption(4, "first-high-water-mark-ms", 2000L);
            this.enable5_1Sound();
            IjkMediaPlayer.native_setLogLevel(3);

            String aiDir = DirUtils.getDirPath(11);
            if (KwFileUtils.fileExists(aiDir)) {
                this.setAppHomeDir(aiDir);
            }

            this.player.setWakeMode(App.getApplication(), PowerManager.PARTIAL_WAKE_LOCK);
        }
    }

    private void attachListeners() {
        if (this.player != null) {
            this.player.setOnPreparedListener(this.preparedListener);
            this.player.setOnVideoSizeChangedListener(this.videoSizeListener);
            this.player.setOnCompletionListener(this.completionListener);
            this.player.setOnErrorListener(this.errorListener);
            this.player.setOnBufferingUpdateListener(this.bufferingListener);
            this.player.setOnInfoListener(this.infoListener);
            this.player.setOnSeekCompleteListener(this.seekCompleteListener);
        }
    }

    /**
     * Stops, releases the effects and the native player, then clears the field. After this only
     * reset, setSpeed and initPlayer check for a null player, so other methods need a new
     * instance.
     */
    private void releasePlayer() {
        this.player.stop();
        this.release();
        this.player = null;
    }

    /**
     * Priority 0, bound to the current player's audio session. Any Exception or Error leaves the
     * field null, which the strength setter reads as unavailable.
     */
    private void initBassBoost() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                this.bassBoost = new BassBoost(0, this.player.getAudioSessionId());
            } catch (Exception e) {
                e.printStackTrace();
                this.bassBoost = null;
            } catch (Error e) {
                e.printStackTrace();
                this.bassBoost = null;
            }
        }
    }

    /**
     * Same pattern as initBassBoost, for the Virtualizer.
     */
    private void initVirtualizer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                this.virtualizer = new Virtualizer(0, this.player.getAudioSessionId());
            } catch (Exception e) {
                e.printStackTrace();
                this.virtualizer = null;
            } catch (Error e) {
                e.printStackTrace();
                this.virtualizer = null;
            }
        }
    }

    public String getDataSource() {
        return this.player.getDataSource();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void setSpeed(float speed) {
        if (this.player != null) {
            this.player.setSpeed(speed);
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        // Input is on a 0–100 scale and the player takes 0.0–1.0; for example 50 becomes 0.5f, and
        // 100 gives full volume.
        this.player.setVolume(leftVolume / 100, rightVolume / 100);
    }

    public void setEffectType(int type) {
        IjkMediaPlayer.setEffectType(type);
    }

    /**
     * The start position is passed as an option before the asynchronous prepare; state stays 1
     * until onPrepared sets 2.
     */
    public void prepareAt(long msec) {
        this.player.setOption(4, "seek-at-start", msec);
        this.player.setOption(4, "soundtouch", 1L);  //Android播放速度有效
        this.player.prepareAsync();

        this.state = 1;
    }

    public void setSurface(Surface surface) {
        this.player.setSurface(surface);
        this.surface = surface;
    }

    public void applyEffectParam(AudioEffectParam param) {
        // Mode 0 leaves the effect type alone; mode 5 also pushes the equalizer levels before the
        // type is set.
        if (param.mode != 0) {
            if (param.mode == 5
                    && param.equalizer != null) {
                this.applyEqualizer(param.equalizer);
            }

            this.setEffectType(param.mode);
        }

        // Only positive values are applied, so 0 leaves an existing bass boost as it is rather
        // than disabling it.
        if (param.bassBoost > 0) {
            if (this.bassBoost == null) {
                this.initBassBoost();
            }
            this.setBassBoostStrength((short) param.bassBoost);
        }

        // The reverb value drives the Virtualizer strength, under the same positive-only rule.
        if (param.reverb > 0) {
            if (this.virtualizer == null) {
                this.initVirtualizer();
            }
            this.setVirtualizerStrength((short) param.reverb);
        }

        // 100 on both channels means full volume after setVolume divides by 100, so the call is
        // skipped in that case.
        if (param.leftVolume != 100 || param.rightVolume != 100) {
            this.setVolume(param.leftVolume, param.rightVolume);
        }
    }

    public void setCallback(IjkPlayerCallback callback) {
        this.callback = callback;
    }

    public void applyEqualizer(EqualizerItem equalizer) {
        if (equalizer == null) {
            return;
        }

        // Levels are copied in list order, one int per band.
        int[] levels = new int[equalizer.eqBands.size()];

        for (int i = 0; i < equalizer.eqBands.size(); ++i) {
            EqualizerItem.EQBand band = equalizer.eqBands.get(i);
            levels[i] = band.level;
        }

        // The first argument is true for every type except 2; the presets pass type 2 when called
        // with custom false.
        IjkMediaPlayer.updateEqParam(equalizer.type != 2, 0, levels);
    }

    public void setDataSource(String source) {
        this.player.setDataSource(source);
        this.dataSource = source;
    }

    /**
     * Creates the effect lazily and returns silently if creation failed or the device does not
     * support strength.
     */
    public void setBassBoostStrength(short strength) {
        if (this.bassBoost == null) {
            this.initBassBoost();

            if (this.bassBoost == null) {
                return;
            }
        }

        if (!this.bassBoost.getStrengthSupported()) {
            return;
        }

        try {
            // 1 to 1000 enables the effect with that strength; 0, negative or larger values
            // disable it and set 0, so 1500 turns bass boost off.
            if (strength > 0 && strength <= 1000) {
                this.bassBoost.setEnabled(true);
                this.bassBoost.setStrength(strength);
            } else {
                this.bassBoost.setEnabled(false);
                this.bassBoost.setStrength((short) 0);
            }

        } catch (Exception e) {
            // Dropping the instance makes the next call create a fresh one.
            this.bassBoost = null;
        }
    }

    public void setScreenOn(boolean keepScreenOn) {
        this.player.setScreenOnWhilePlaying(keepScreenOn);
    }

    public void setSpectrum(boolean open, Spectrum spectrumObj) {
        IjkMediaPlayer.setSpectrum(open, spectrumObj);
    }

    /**
     * Reads indexes 0 to 6, so the array needs at least seven entries. Even indexes 0, 2, 4 and 6
     * switch channels 0, 3, 4 and 1, and indexes 1 and 3 choose the preset. If none of the even
     * indexes is true, nothing changes. Example: {true, true, false, false, false, false, false}
     * plays channel 0, pauses 3, 4 and 1, and applies preset one.
     */
    public void set3DSound(boolean[] args) {
        if (args[0] || args[2] || args[4] || args[6]) {
            // allTrue checks every entry, including 5 and any past 6; when all are true, 3D is
            // switched off and effect type 1 is set instead.
            if (this.allTrue(args)) {
                this.player.set3DSound_enable(false);
                this.setEffectType(1);
            } else {
                this.player.set3DSound_enable(true);

                if (args[0]) {
                    this.player.set3DSound_playChannels(0);
                } else {
                    this.player.set3DSound_pauseChannels(0);
                }

                if (args[2]) {
                    this.player.set3DSound_playChannels(3);
                } else {
                    this.player.set3DSound_pauseChannels(3);
                }

                if (args[4]) {
                    this.player.set3DSound_playChannels(4);
                } else {
                    this.player.set3DSound_pauseChannels(4);
                }

                if (args[6]) {
                    this.player.set3DSound_playChannels(1);
                } else {
                    this.player.set3DSound_pauseChannels(1);
                }

                if (args[1] && args[3]) {
                    this.applyPresetThree(true);
                } else if (args[1]) {
                    this.applyPresetOne(true);
                } else if (args[3]) {
                    this.applyPresetTwo(true);
                } else {
                    this.applyPresetThree(false);
                }
            }
        }
    }

    /**
     * Same as prepareAt without a start position.
     */
    public void prepareAsync() {
        this.player.setOption(4, "soundtouch", 1L);  //Android播放速度有效
        this.player.prepareAsync();
        this.state = 1;
    }

    public void seekTo(long msec) {
        this.player.seekTo(msec);
        // Set after the call, so onSeekComplete clears it.
        this.seeking = true;
    }

    /**
     * Same lazy creation, range and failure rules as setBassBoostStrength.
     */
    public void setVirtualizerStrength(short strength) {
        if (this.virtualizer == null) {
            this.initVirtualizer();

            if (this.virtualizer == null) {
                return;
            }
        }

        if (!this.virtualizer.getStrengthSupported()) {
            return;
        }

        try {
            if (strength > 0 && strength <= 1000) {
                this.virtualizer.setEnabled(true);
                this.virtualizer.setStrength(strength);
            } else {
                this.virtualizer.setEnabled(false);
                this.virtualizer.setStrength((short) 0);
            }

        } catch (Exception e) {
            this.virtualizer = null;
        }
    }

    /**
     * Five bands with the last two raised to 5 and 6. Preset two raises the first two and preset
     * three raises both ends. custom true gives type 0 and false gives type 2, which flips the
     * first argument of updateEqParam.
     */
    void applyPresetOne(boolean custom) {
        EqualizerItem easy = new EqualizerItem();
        easy.type = custom ? 0 : 2;

        final int[] levels = {0, 0, 0, 5, 6};
        easy.eqBands = new ArrayList<>(levels.length);

        for (int i = 0; i < levels.length; ++i) {
            EqualizerItem.EQBand band = easy.createEQBand();
            band.level = (short) levels[i];
            easy.eqBands.add(band);
        }

        this.applyEqualizer(easy);
    }

    /**
     * Returns false without touching the player when the source is null or empty.
     */
    public boolean setDataSourceAndPrepare(String source) {
        this.dataSource = source;

        return this.prepareIfReady();
    }

    public void start() {
        this.player.start();
        this.state = 3;
    }

    public void setAppHomeDir(String fullPath) {
        this.player.setOption(4, "app-home-dir", fullPath);
    }

    public void applyPresetTwo(boolean custom) {
        EqualizerItem easy = new EqualizerItem();
        easy.type = custom ? 0 : 2;

        final int[] levels = {6, 5, 0, 0, 0};
        easy.eqBands = new ArrayList<>(levels.length);

        for (int i = 0; i < levels.length; ++i) {
            EqualizerItem.EQBand band = easy.createEQBand();
            band.level = (short) levels[i];
            easy.eqBands.add(band);
        }

        this.applyEqualizer(easy);
    }

    public void stop() {
        // The state is set before release, so getState reports 5 even though the player is gone.
        this.state = 5;
        this.releasePlayer();
    }

    public void applyPresetThree(boolean custom) {
        EqualizerItem easy = new EqualizerItem();
        easy.type = custom ? 0 : 2;

        final int[] levels = {6, 5, 0, 5, 6};
        easy.eqBands = new ArrayList<>(levels.length);

        for (int i = 0; i < levels.length; ++i) {
            EqualizerItem.EQBand band = easy.createEQBand();
            band.level = (short) levels[i];
            easy.eqBands.add(band);
        }

        this.applyEqualizer(easy);
    }

    public void pause() {
        this.state = 4;
        this.player.pause();
    }

    /**
     * Releases the effects before the native player; the effect fields keep their released
     * objects.
     */
    public void release() {
        if (this.bassBoost != null) {
            this.bassBoost.release();
        }

        if (this.virtualizer != null) {
            this.virtualizer.release();
        }

        this.player.release();
    }

    public void reset() {
        if (this.player != null) {
            this.player.reset();
        }

    }

    /**
     * Returns 0 when the player throws IllegalStateException, for example in a state with no
     * position.
     */
    public long getCurrentPosition() {
        long pos = 0;
        try {
            pos = this.player.getCurrentPosition();
        } catch (IllegalStateException e) {
            LogMgr.e(e);
        }

        return pos;
    }

    public long getDuration() {
        long dur = 0;
        try {
            dur = this.player.getDuration();
        } catch (IllegalStateException e) {
            LogMgr.e(e);
        }

        return dur;
    }

    /**
     * Reset comes first so a player that already had a source can take one again. The surface is
     * reapplied after prepareAsync, along with keeping the screen on, because reset clears it.
     */
    public boolean prepareIfReady() {
        if (this.dataSource == null || this.dataSource.isEmpty()) {
            return false;
        }

        this.reset();
        this.setDataSource(this.dataSource);
        this.prepareAsync();
        if (this.surface != null) {
            this.setSurface(surface);
            this.setScreenOn(true);
        }

        return true;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Called from initPlayer, so the option is in place before any prepare.
     */
    public void enable5_1Sound() {
        this.player.setOption(4, "5.1SoundEnable", 1L);
    }
}
