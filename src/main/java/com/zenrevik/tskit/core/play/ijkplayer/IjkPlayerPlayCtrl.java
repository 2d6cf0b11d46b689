/*
 * playOnline and playLocal find a path and hand it to playAt. playAt stops any current player,
 * builds a new one with the stored effects and flags, and prepares it at the saved start position.
 * Player events then move the shared status field. The progress runner, resume and the getters all
 * read that field and the current player. Effects, flags and speed are kept in this class and
 * applied again to each new player. setMessageHandler must be called before anything starts the
 * progress loop, because startProgress and progressRunner post through its handler.
 */
package com.zenrevik.tskit.core.play.ijkplayer;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.messagemgr.ThreadMessageHandler;
import com.zenrevik.tskit.core.play.AudioEffectParam;
import com.zenrevik.tskit.core.play.IPlayCtrl;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.core.play.download.DownloadProxy;
import com.zenrevik.tskit.core.play.download.DownloadTask;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.EqualizerItem;
import com.zenrevik.tskit.service.PlayDelegate;
import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.utils.StringUtil;

/**
 * Plays chapters with KwIjkPlayer, one player per chapter (a stopped KwIjkPlayer cannot be
 * reused). Commands and player events run on the play thread; the delegate is called on the main
 * thread. While playing, the position is reported to the delegate once a second.
 */
public class IjkPlayerPlayCtrl implements IPlayCtrl, IjkPlayerCallback {

    /**
     * Delay in milliseconds between progress reports.
     */
    private static final int PROGRESS_INTERVAL = 1000;

    /**
     * Null after stop until the next playAt. Readers copy it to a local once, so it cannot turn
     * null between the check and the use.
     */
    private volatile KwIjkPlayer player;
    /**
     * Written both by commands and by player events. progressRunner and resume act only in the
     * status they expect.
     */
    private volatile PlayProxy.Status status = PlayProxy.Status.INIT;
    /**
     * The player's float percent, truncated. playAt resets it to 0 for each chapter, and
     * reportProgress turns it into a buffered position.
     */
    private volatile int bufferPercent;
    /**
     * Kept so each new player gets it in playAt. With no player, the setter only stores it.
     */
    private AudioEffectParam effectParam = new AudioEffectParam();
    /**
     * Passed as given to set3DSound on the current player and on each new one.
     */
    private boolean[] effectFlags = new boolean[7];
    private boolean savePosition;
    private ThreadMessageHandler messageHandler;
    private PlayDelegate delegate;
    /**
     * Where the next prepare starts, in milliseconds; -1 for the beginning.
     */
    private int startPosition = -1;
    /**
     * Applied again in onStartPlaying, since every chapter gets a fresh player.
     */
    private float speed = 1.0f;

    /**
     * Stops by itself when playing stops. The end of the chapter is left to the completion event,
     * so it is not reported as a position.
     */
    private final MessageManager.Runner progressRunner = new MessageManager.Runner() {
        @Override
        public void call() {
            // Checking status on each tick is what ends the loop. Once paused, stopped or
            // buffering, no new post is made until startProgress runs again.
            if (status == PlayProxy.Status.PLAYING) {
                // For example, on a 60000 ms chapter it reports at 59000. At 60000 it stops
                // reporting, but it keeps rescheduling until status leaves PLAYING.
                if (getPosition() < getDuration()) {
                    reportProgress();
                }
                messageHandler.getHandler().postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public void setEffectParam(AudioEffectParam param) {
        effectParam = param;
        if (player != null) {
            player.applyEffectParam(param);
        }
    }

    public void setEffectFlags(boolean[] flags) {
        effectFlags = flags;
        if (player != null) {
            player.set3DSound(flags);
        }
    }

    /**
     * When set, stop keeps the position it stopped at as the next start position.
     */
    public void setSavePosition(boolean savePosition) {
        this.savePosition = savePosition;
    }

    public void setMessageHandler(ThreadMessageHandler handler) {
        messageHandler = handler;
    }

    public void setDelegate(PlayDelegate delegate) {
        this.delegate = delegate;
    }

    public void setEqualizer(EqualizerItem equalizer) {
        if (player != null) {
            player.applyEqualizer(equalizer);
        }
    }

    /**
     * Applies one of the player's three equalizer presets (1 to 3); other values change nothing.
     */
    public void setEqualizerBand(short band) {
        if (player == null) {
            return;
        }
        if (band == 1) {
            player.applyPresetOne(true);
        } else if (band == 2) {
            player.applyPresetTwo(true);
        } else if (band == 3) {
            player.applyPresetThree(true);
        }
    }

    @Override
    public void setStartPosition(int startPostion) {
        // Used once by the next playAt, which then sets it back to -1.
        startPosition = startPostion;
    }

    /**
     * Streams the chapter from its URL; the wifi lock is held while streaming.
     */
    @Override
    public PlayDelegate.ErrorCode playOnline(BookBean bookInfo, ChapterBean chapter, int startPosition) {
        // Checked before resolving, because resolveUrl may make a network request when the chapter
        // has no resPath.
        if (!NetworkStateUtil.isConnected()) {
            return PlayDelegate.ErrorCode.NO_NETWORK;
        }
        // The task is built only to resolve the URL. It is never queued with DownloadMgr.
        String url = new DownloadTask(bookInfo, chapter, DownloadProxy.DownType.TINGSHU).resolveUrl();
        if (StringUtil.isEmpty(url)) {
            // A URL that cannot be found is reported with the same code as a player error.
            return PlayDelegate.ErrorCode.DECODE_FAILE;
        }
        playAt(chapter.mRid, url, startPosition);
        // Taken after playAt, whose stop releases the lock with a delay. Local playback never
        // takes it.
        KwWifiLock.acquire();
        return PlayDelegate.ErrorCode.SUCCESS;
    }

    @Override
    public PlayDelegate.ErrorCode playLocal(BookBean bookInfo, ChapterBean chapterBean, int startPosition) {
        playAt(chapterBean.mRid, chapterBean.mFilePath, startPosition);
        return PlayDelegate.ErrorCode.SUCCESS;
    }

    @Override
    public void playAt(long rid, String path, int startPos) {
        // Releases the previous player. With savePosition set, stop also stores that player's
        // position in startPosition.
        stop();
        // A positive startPos wins over a saved one. For example, with savePosition set and the
        // old player at 30000, playAt(rid, path, 0) starts at 30000 but playAt(rid, path, 5000)
        // starts at 5000.
        if (startPos > 0) {
            startPosition = startPos;
        }
        KwIjkPlayer newPlayer = new KwIjkPlayer();
        newPlayer.setCallback(this);
        newPlayer.applyEffectParam(effectParam);
        newPlayer.set3DSound(effectFlags);
        newPlayer.setDataSource(path);
        // Assigned only after setup, so readers never pick up a player that lacks its callback,
        // effects or source.
        player = newPlayer;
        // Stays BUFFERING until onStartPlaying sets PLAYING.
        status = PlayProxy.Status.BUFFERING;
        bufferPercent = 0;
        notifyDelegate(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onPrepareStart();
            }
        });
        // -1 becomes 0, the beginning. Clearing it afterwards stops a later playAt without a
        // position from reusing this one.
        newPlayer.prepareAt(Math.max(startPosition, 0));
        startPosition = -1;
    }

    /**
     * Releases the player; the delegate hears of it only when there was one.
     */
    @Override
    public void stop() {
        KwIjkPlayer oldPlayer = player;
        if (oldPlayer == null) {
            return;
        }
        if (savePosition) {
            // Read before player is cleared, because getPosition returns 0 when there is no
            // player.
            startPosition = getPosition();
        }
        // Cleared before oldPlayer.stop(), so a late start event from the old player finds no
        // player and onStartPlaying ignores it.
        player = null;
        status = PlayProxy.Status.STOP;
        oldPlayer.stop();
        KwWifiLock.releaseDelayed();
        notifyDelegate(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onStopped();
            }
        });
    }

    @Override
    public void resume() {
        // Only a paused player resumes. A call while buffering, playing or stopped does nothing.
        if (player == null || status != PlayProxy.Status.PAUSE) {
            return;
        }
        player.start();
        status = PlayProxy.Status.PLAYING;
        // Restarts the progress loop, which stopped on its first tick after the pause.
        startProgress();
        notifyDelegate(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onResumed();
                delegate.onPlayStateChanged(true);
            }
        });
    }

    @Override
    public void pause() {
        if (player == null) {
            return;
        }
        player.pause();
        // Shares the event path, which sets PAUSE so the progress loop ends, and releases the wifi
        // lock with a delay.
        onPlayerPaused();
        notifyDelegate(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onPlayStateChanged(false);
            }
        });
    }

    @Override
    public void seekTo(int progress) {
        if (player != null) {
            player.seekTo(progress);
        }
    }

    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
        if (player != null) {
            // Also stored, and applied to the next player in onStartPlaying.
            player.setSpeed(speed);
        }
    }

    @Override
    public PlayProxy.Status getStatus() {
        return status;
    }

    @Override
    public int getPosition() {
        KwIjkPlayer current = player;
        // 0 when there is no player; the cast truncates the player's long.
        return current == null ? 0 : (int) current.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        KwIjkPlayer current = player;
        return current == null ? 0 : (int) current.getDuration();
    }

    @Override
    public int getBufferPercent() {
        return bufferPercent;
    }

    /* player events, on the play thread */

    @Override
    public void onStartPlaying() {
        KwIjkPlayer current = player;
        // A start event that arrives after stop finds no player and is ignored.
        if (current == null) {
            return;
        }
        status = PlayProxy.Status.PLAYING;
        current.setSpeed(speed);
        // Read here on the play thread, so the value sent does not depend on when the main-thread
        // runner runs.
        final long duration = current.getDuration();
        startProgress();
        notifyDelegate(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onPrepareEnd();
                delegate.onLoadingChanged(false);
                delegate.onPrepared(duration);
            }
        });
    }

    @Override
    public void onSeekComplete() {
        // Reports the new position right away instead of waiting for the next tick.
        reportProgress();
    }

    @Override
    public void onPlayerPaused() {
        status = PlayProxy.Status.PAUSE;
        KwWifiLock.releaseDelayed();
    }

    /**
     * The chapter has played to its end.
     */
    @Override
    public void onPlayerStopped() {
        // The player reference is kept. The next playAt's stop releases it and sends onStopped.
        status = PlayProxy.Status.STOP;
        KwWifiLock.releaseDelayed();
        notifyDelegate(new MessageManager.Runner() {
            @Override
            public void call() {
                // loop is always true and the content is TINGSHU's ordinal. RemotePlayDelegate
                // drops both and asks its client for the next chapter.
                delegate.onPlayComplete(true, null, PlayDelegate.PlayContent.TINGSHU.ordinal());
            }
        });
    }

    @Override
    public void onEncounteredError(int error) {
        // Every player error code is reported as DECODE_FAILE, and the player is kept as on
        // completion.
        status = PlayProxy.Status.STOP;
        KwWifiLock.releaseDelayed();
        notifyDelegate(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onError(PlayDelegate.ErrorCode.DECODE_FAILE);
            }
        });
    }

    @Override
    public void onProgress(int value) {
        // The value is not used; reportProgress reads the position from the player.
        reportProgress();
    }

    @Override
    public void onBuffering(final float percent) {
        bufferPercent = (int) percent;
        notifyDelegate(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onBuffering((int) percent);
            }
        });
    }

    @Override
    public void onStartBuffering() {
        // Leaving PLAYING stops the progress loop at its next tick; onEndBuffering restarts it.
        status = PlayProxy.Status.BUFFERING;
        notifyDelegate(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onBufferChanged(true);
            }
        });
    }

    @Override
    public void onEndBuffering() {
        status = PlayProxy.Status.PLAYING;
        startProgress();
        notifyDelegate(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onBufferChanged(false);
            }
        });
    }

    private void startProgress() {
        // Removing first keeps one pending runner. Without it, calls from start, resume and end of
        // buffering would run parallel loops that report more often than once a second.
        messageHandler.getHandler().removeCallbacks(progressRunner);
        messageHandler.getHandler().post(progressRunner);
    }

    /**
     * Positions in milliseconds; the buffered part is given as a position too.
     */
    private void reportProgress() {
        // Captured now on the calling thread; the runner only carries the values.
        final int duration = getDuration();
        final int position = getPosition();
        // Multiplying first keeps precision. A 200000 ms chapter at 40 percent gives 8000000 / 100
        // = 80000, while dividing first would give 0.
        final int buffered = duration * bufferPercent / 100;
        notifyDelegate(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onProgress(duration, position, buffered);
            }
        });
    }

    /**
     * Runs on the main thread; the delegate is read when the runner runs.
     */
    private void notifyDelegate(final MessageManager.Runner runner) {
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                // A delegate cleared after posting gets no call instead of a null dereference.
                if (delegate != null) {
                    runner.call();
                }
            }
        });
    }
}
