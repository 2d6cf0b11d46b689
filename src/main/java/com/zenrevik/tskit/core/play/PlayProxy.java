/*
 * Front end for PlayManager. play, prefetch, stop, seek, pause and resume are wrapped in runners
 * and posted to the message handler's thread, and each returns whether it was queued. setSpeed and
 * the getters call PlayManager directly on the caller's thread. The stop, seek, pause and resume
 * runners catch and print exceptions; the play and prefetch runners do not.
 */
package com.zenrevik.tskit.core.play;

import android.util.Log;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.messagemgr.ThreadMessageHandler;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;

/**
 * 播放接口
 */
public final class PlayProxy {
    private ThreadMessageHandler messageHandler;
    /**
     * Time of the last accepted throttled call; only throttled posts update it.
     */
    private long lastCallTime;

    public PlayProxy(ThreadMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    private boolean post(MessageManager.Runner runner) {
        return postThrottled(false, runner);
    }

    /**
     * With throttling, a call within 500 ms of the last accepted one is dropped and returns false.
     * For example, after a call at 1000, a call at 1300 is dropped and one at 1600 is accepted.
     */
    private boolean postThrottled(boolean needThrottle, MessageManager.Runner runner) {
        if (needThrottle) {
            if (System.currentTimeMillis() - lastCallTime < 500) {
                return false;
            }
            lastCallTime = System.currentTimeMillis();
        }

        // Only queues the runner, so true means posted, not done.
        MessageManager.getInstance().asyncRunOnHandler(messageHandler.getHandler(), runner);
        return true;
    }

    /**
     * bookBean and chapterBean must be non-null, since their names are logged before posting;
     * TOOFAST means the call was dropped.
     */
    public ErrorCode play(final BookBean bookBean, final ChapterBean chapterBean, final int startPosition) {
        Log.e("demoConn","play"+bookBean.mName+"  "+chapterBean.mName);
        boolean result = post(new MessageManager.Runner() {
            @Override public void call() {
                PlayManager.getInstance().play(bookBean, chapterBean, startPosition);
            }
        });

        return result ? ErrorCode.SUCCESS : ErrorCode.TOOFAST;
    }

    /**
     * Runs on the caller's thread, unlike the posted calls.
     */
    public void setSpeed(final float newSpeed) {
        try {
        	PlayManager.getInstance().setSpeed(newSpeed);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public enum Status {
        INIT,
        PLAYING,
        BUFFERING,
        PAUSE,
        STOP,
        VIP
    }

    public int getBufferPercent() {
        try {
            return PlayManager.getInstance().getBufferPercent();
        } catch (Throwable e) {

        }
        return 0;
    }

    /**
     * The buffered position in milliseconds, from the buffer percent of the duration.
     */
    public int getBufferedProgress() {
        // 300000 ms at 25 percent gives 300000 * 25 / 100 = 75000.
        return getDuration() * getBufferPercent() / 100;
    }

    public enum ErrorCode {
        SUCCESS,
        TOOFAST;
    }

    public void prefetch(final BookBean bookBean, final ChapterBean chapterBean) {
        post(new MessageManager.Runner() {
            @Override public void call() {
            	PlayManager.getInstance().prefetch(bookBean, chapterBean);
            }
        });
    }

    public boolean stop() {
        return post(new MessageManager.Runner() {
            @Override public void call() {
                try {
                	PlayManager.getInstance().stop();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean seekTo(final int progress) {
        return postThrottled(false, new MessageManager.Runner() {
            @Override public void call() {
                try {
                	PlayManager.getInstance().seekTo(progress);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 暂停
     */
    public boolean pause() {
        return post(new MessageManager.Runner() {
            @Override public void call() {
                try {
                	PlayManager.getInstance().pause();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean resume() {
        return post(new MessageManager.Runner() {
            @Override public void call() {
                try {
                	PlayManager.getInstance().resume();
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e("demoConn","连接失败"+e.getMessage());
                }
            }
        });
    }

    /**
     * Not wrapped, so anything PlayManager throws reaches the caller.
     */
    public Status getStatus() {
    	return PlayManager.getInstance().getStatus();
    }

    public int getPosition() {
        try {
            return PlayManager.getInstance().getPosition();
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int getDuration() {
        try {
        	return PlayManager.getInstance().getDuration();
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

}
