/*
 * Turns each PlayDelegate callback into one call on the AIDL binder, and narrows the arguments to
 * what the binder takes: progress sends only the current position, an error sends a number, and
 * buffering sends a percent with fixed bounds. Each binder call catches RemoteException and
 * ignores it, so no callback throws back into the player. Some callbacks are folded into others: a
 * prepare start goes out as loading, and a prepare end sends nothing.
 */
package com.zenrevik.tskit.core.play;

import android.os.RemoteException;

import com.zenrevik.tskit.service.AIDLPlayDelegate;
import com.zenrevik.tskit.service.PlayDelegate;

/**
 * Passes the player's events on to the remote player's client (RemoteService); the client takes
 * them with AIDLPlayDelegateImpl. An event a client that has gone away cannot take is dropped.
 */
final class RemotePlayDelegate implements PlayDelegate {

    private final AIDLPlayDelegate binder;

    RemotePlayDelegate(AIDLPlayDelegate binder) {
        this.binder = binder;
    }

    @Override
    public void onProgress(int duration, int current, int buffering) {
        try {
            // Duration and buffering are not sent; the client gets the current position alone.
            binder.onProgress(current);
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onPrepared(long duration) {
        try {
            // The duration is dropped; the client only hears that playback began.
            binder.onPlay();
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onError(ErrorCode code) {
        try {
            // The number is the constant's position in ErrorCode, so reordering the constants
            // changes the number the client receives.
            binder.onError(code.ordinal());
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onPlayEvent(String event, long value) {
        try {
            binder.onNotice(event, value);
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        try {
            binder.onLoading(loading);
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onBufferChanged(boolean isBuffering) {
        try {
            binder.onWaiting(isBuffering);
        } catch (RemoteException e) {
        }
    }

    /**
     * The client picks the next chapter.
     */
    @Override
    public void onPlayComplete(boolean loop, String extra, int countId) {
        try {
            // loop, extra and countId are not passed; the client makes the choice itself.
            binder.onPlayNext();
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onPrepareStart() {
        // Goes through onLoadingChanged, so the client gets the same onLoading(true) call as a
        // loading change.
        onLoadingChanged(true);
    }

    /**
     * The controller reports the end of loading itself (onLoadingChanged).
     */
    @Override
    public void onPrepareEnd() {
    }

    @Override
    public void onResumed() {
        try {
            binder.onResume();
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onStopped() {
        try {
            binder.onStop();
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onEqualizerChanged(float[] gains, float[] freqs) {
        try {
            binder.onVisualData(gains, freqs);
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onBuffering(int percent) {
        try {
            // The percent is sent with 0 and 100 as the other two arguments.
            binder.onBufferWaiting(percent, 0, 100);
        } catch (RemoteException e) {
        }
    }

    /**
     * Resuming is told by onResumed, so only a pause is passed on here.
     */
    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        if (isPlaying) {
            return;
        }
        try {
            binder.onPause();
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
        try {
            // The volume goes out unchanged as a generic value change.
            binder.onValueChanged(volume);
        } catch (RemoteException e) {
        }
    }
}
