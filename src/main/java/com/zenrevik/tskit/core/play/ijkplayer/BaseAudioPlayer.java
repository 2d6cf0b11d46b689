package com.zenrevik.tskit.core.play.ijkplayer;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import com.zenrevik.tskit.open.bean.EqualizerItem;

public abstract class BaseAudioPlayer {
    public interface OnPreparedListener {
        void onPrepared(BaseAudioPlayer mp);
    }

    /**
     * Interface definition for a callback to be invoked when a sound has
     * reached the end of its playback.
     */
    public interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached during playback.
         *
         * @param player The {@link BaseAudioPlayer} that reached the end of the file
         */
        void onCompletion(BaseAudioPlayer player);
    }

    public interface OnPaseRingListener {
    }

    public interface OnErrorListener {
    }

    public interface OnStateChangedListener {
        void onStateChanged(BaseAudioPlayer player);
    }

    public interface OnInfoListener {
        void onInfo(BaseAudioPlayer player, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(BaseAudioPlayer player, int percent);
    }


    protected Equalizer equalizer = null;
    protected BassBoost bassBoost = null;
    /**
     * Volatile gives cross-thread visibility only; a read-then-write update on this field is not
     * atomic.
     */
    private volatile int playState = 0;

    /**
     * Listeners start null, so each must be checked before it is invoked.
     */
    protected OnPreparedListener preparedListener = null;
    protected OnPaseRingListener pauseRingListener = null;
    protected OnCompletionListener completionListener = null;
    protected OnErrorListener errorListener = null;
    protected OnStateChangedListener stateChangedListener = null;
    protected OnBufferingUpdateListener bufferingUpdateListener = null;
    protected OnInfoListener infoListener = null;

    /**
     * Static, so one setting is shared by every player instance; volatile makes a new assignment
     * visible to other threads without locking.
     */
    public volatile static EqualizerItem equalizerItem;
}
