package com.zenrevik.tskit.service;

// Player events sent to the client of the remote player (AIDLPlayDelegateImpl).
interface AIDLPlayDelegate {
    void onPlay();
    void onProgress(long position);
    void onBufferWaiting(int value, int low, int high);
    void onError(int code);
    void onCopyrightTip(boolean showCopyright, String copyrightMsg, int tid);
    void onWaiting(boolean waiting);
    void onVisualData(in float[] spectrum, in float[] waveform);
    void onPause();
    void onResume();
    void onStop();
    void onPlayNext();
    void onNotice(String message, long time);
    void onLoading(boolean loading);
    void onValueChanged(int value);
}
