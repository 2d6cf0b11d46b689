/*
 * Callback interface for player events: playback start, seek completion, pause, stop, integer
 * error codes, progress, and buffering start, percent and end.
 */
package com.zenrevik.tskit.core.play.ijkplayer;

public interface IjkPlayerCallback {
    void onStartPlaying();

    void onSeekComplete();

    void onPlayerPaused();

    void onPlayerStopped();

    void onEncounteredError(int error);

    void onProgress(int value);

    void onBuffering(float percent);

    void onStartBuffering();

    void onEndBuffering();

}
