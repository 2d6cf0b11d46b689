/*
 * Receives playback events over Binder and hands each one to a single process-wide PlayDelegate
 * set through setDelegate. Every callback is wrapped in a MessageManager.Runner, so the delegate
 * runs wherever MessageManager dispatches it rather than on the calling binder thread. Only
 * onBufferWaiting uses syncRun instead of asyncRun, and onPlayNext is posted with a 200 delay
 * argument. Most methods check the delegate before posting, which skips posting when nobody
 * listens, and check it again inside the runner because setDelegate may change it between posting
 * and running.
 */
package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.service.AIDLPlayDelegate;
import com.zenrevik.tskit.service.PlayDelegate;

public class AIDLPlayDelegateImpl extends AIDLPlayDelegate.Stub {

    /**
     * Static, so every stub instance forwards to the same listener; while it is null, events are
     * dropped.
     */
    private static PlayDelegate delegate;

    /**
     * Replacing or clearing the delegate also affects runners already queued, since they read the
     * field when they run rather than when they were posted.
     */
    public static void setDelegate(PlayDelegate delegate) {
        AIDLPlayDelegateImpl.delegate = delegate;
    }

    @Override
    public void onPlay() {
        if (delegate == null) return;

        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                // Copies the field once so the null check and the call see the same object even if
                // setDelegate runs meanwhile.
                PlayDelegate current = delegate;
                if (current != null) current.onPlay();
            }
        });
    }

    /**
     * 播放进度回调
     *
     * @param position 播放时长
     */
    @Override
    public void onProgress(final long position) {
        if (delegate == null) return;

        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                PlayDelegate current = delegate;
                if (current != null) current.onProgress(position);
            }
        });
    }

    /**
     * 播放缓冲等待中回调
     */
    @Override
    public void onBufferWaiting(final int value, final int low, final int high) {
        if (delegate == null) return;

        // Uses syncRun rather than asyncRun, unlike the other callbacks here.
        MessageManager.getInstance().syncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                PlayDelegate current = delegate;
                if (current != null) current.onBufferWaiting(value, low, high);
            }
        });
    }

    /**
     * 播放错误回调
     *
     * @param code 错误码
     */
    @Override
    public void onError(final int code) {
        if (delegate == null) return;

        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                PlayDelegate current = delegate;
                // The int is treated as an ordinal of PlayDelegate.ErrorCode, so the sending side
                // must use the same enum order: code 0 maps to the first constant, and a code
                // outside 0 to values().length-1 throws ArrayIndexOutOfBoundsException inside the
                // runner.
                if (current != null) current.onError(PlayDelegate.ErrorCode.values()[code]);
            }
        });
    }

    /**
     * 试听版权提示回调
     *
     * @param showCopyright 是否显示版权提示
     * @param copyrightMsg  版权提示语
     * @param tid           显示免费的TrackId
     */
    @Override
    public void onCopyrightTip(final boolean showCopyright, final String copyrightMsg, final int tid) {
        if (delegate == null) return;

        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                PlayDelegate current = delegate;
                if (current != null) current.onCopyrightTip(showCopyright, copyrightMsg, tid);
            }
        });
    }

    /**
     * 缓冲中回调
     */
    @Override
    public void onWaiting(final boolean waiting) {
        if (delegate == null) return;

        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                PlayDelegate current = delegate;
                if (current != null) current.onWaiting(waiting);
            }
        });
    }

    /**
     * 显示状态回调
     */
    @Override
    public void onVisualData(final float[] spectrum, final float[] waveform) {
        // There is no check before posting here, so a runner is queued for every call even with no
        // delegate set; the arrays are passed on as received.
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                if (delegate == null) return;
                delegate.onVisualData(spectrum, waveform);
            }
        });
    }

    /**
     * 播放暂停状态
     */
    @Override
    public void onPause() {
        if (delegate == null) return;

        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                PlayDelegate current = delegate;
                if (current != null) current.onPause();
            }
        });
    }

    /**
     * 播放恢复状态
     */
    @Override
    public void onResume() {
        if (delegate == null) return;

        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                PlayDelegate current = delegate;
                if (current != null) current.onResume();
            }
        });
    }

    /**
     * 播放停止状态
     */
    @Override
    public void onStop() {
        if (delegate == null) return;

        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                PlayDelegate current = delegate;
                if (current != null) current.onStop();
            }
        });
    }

    /**
     * 播放下一首
     */
    @Override
    public void onPlayNext() {
        // The 200 argument delays this callback, unlike the others, and the delegate is checked
        // only when the runner fires.
        MessageManager.getInstance().asyncRun(200, new MessageManager.Runner() {
            @Override
            public void call() {
                if (delegate == null) return;
                delegate.onPlayNext();
            }
        });
    }

    @Override
    public void onNotice(final String message, final long time) {
        if (delegate == null) return;

        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                PlayDelegate current = delegate;
                if (current != null) current.onNotice(message, time);
            }
        });
    }

    @Override
    public void onLoading(final boolean loading) {
        if (delegate == null) return;

        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                PlayDelegate current = delegate;
                if (current != null) current.onLoading(loading);
            }
        });
    }

    @Override
    public void onValueChanged(final int value) {
        if (delegate == null) return;

        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                PlayDelegate current = delegate;
                if (current != null) current.onValueChanged(value);
            }
        });
    }
}
