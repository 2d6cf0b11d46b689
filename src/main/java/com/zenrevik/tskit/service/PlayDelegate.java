package com.zenrevik.tskit.service;

/**
 * Player callbacks to the play controller. PlayHelper implements the abstract methods. The default
 * methods are the names PlayManager and the remote binder (AIDLPlayDelegateImpl) use; each passes
 * the event on to the method with the same role, and events the controller has no method for are
 * ignored.
 */
public interface PlayDelegate {

    /**
     * The order is part of the remote protocol: AIDLPlayDelegateImpl maps an int back with
     * values()[code].
     */
    enum ErrorCode {
        SUCCESS,
        DECODE_FAILE,
        AUDIOFOCUS_REQUEST_FAILD,
        NO_NETWORK,
        VIP,
        ALBUM_VIP,
        SONG_VIP,
        ALBUM,
        SONG
    }

    /**
     * What is playing: music or an audiobook chapter.
     */
    enum PlayContent {
        MUSIC,
        TINGSHU
    }

    /**
     * Times are in milliseconds.
     */
    void onProgress(int duration, int current, int buffering);

    /**
     * Playback of the prepared chapter has started; duration is in milliseconds.
     */
    void onPrepared(long duration);

    void onError(ErrorCode code);

    void onPlayEvent(String event, long value);

    void onLoadingChanged(boolean loading);

    void onBufferChanged(boolean isBuffering);

    void onPlayComplete(boolean loop, String extra, int countId);

    void onPrepareStart();

    void onPrepareEnd();

    void onResumed();

    void onStopped();

    void onEqualizerChanged(float[] gains, float[] freqs);

    void onBuffering(int percent);

    /* PlayManager's names */

    default void onPlayStateChanged(boolean isPlaying) {
        onBufferChanged(isPlaying);
    }

    default void onPlayFailed(ErrorCode code) {
        onError(code);
    }

    default void onPrefetchFinished(String path, long rid) {
        onPlayEvent(path, rid);
    }

    default void onVolumeChanged(int volume) {
    }

    default void onMuteChanged(boolean mute) {
    }

    /* the remote binder's names (AIDLPlayDelegate) */

    default void onPlay() {
    }

    default void onProgress(long position) {
    }

    default void onBufferWaiting(int value, int low, int high) {
    }

    default void onCopyrightTip(boolean showCopyright, String copyrightMsg, int tid) {
    }

    default void onWaiting(boolean waiting) {
        onBufferChanged(waiting);
    }

    default void onVisualData(float[] spectrum, float[] waveform) {
    }

    default void onPause() {
    }

    default void onResume() {
        onResumed();
    }

    default void onStop() {
        onStopped();
    }

    default void onPlayNext() {
    }

    default void onNotice(String message, long time) {
        onPlayEvent(message, time);
    }

    default void onLoading(boolean loading) {
        onLoadingChanged(loading);
    }

    default void onValueChanged(int value) {
    }
}
