/*
 * Binder endpoint through which clients drive the player, downloads and sound effects. Transport
 * commands such as play, pause, stop, next and the chapter calls are posted through MessageManager
 * to the handler given to the constructor, so they run in order on that handler's thread and
 * return to the caller at once. Queries, effect setters and download calls run PlayManager or
 * DownloadMgr directly on the binder thread. setSoundEffect keeps the last mode in bassState and
 * schedules a volume change on entering or leaving mode 2, with a "bassreset" flag in ConfMgr
 * gating the raise.
 */
package com.zenrevik.tskit.service;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.messagemgr.ThreadMessageHandler;
import com.zenrevik.tskit.core.play.PlayManager;
import com.zenrevik.tskit.core.play.download.DownloadMgr;
import com.zenrevik.tskit.core.play.download.DownloadProxy;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.EqualizerItem;
import com.zenrevik.tskit.open.bean.PlayLogInfo;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwFileUtils;
import com.zenrevik.tskit.utils.NetworkStateUtil;

public final class AIDLRemoteInterfaceImpl extends AIDLRemoteInterface.Stub {

    /**
     * Static and overwritten by each constructor call, so all instances post to the handler of the
     * most recently constructed one; it must be set before any posting method is called.
     */
    private static ThreadMessageHandler messageHandler;

    public AIDLRemoteInterfaceImpl(ThreadMessageHandler messageHandler) {
        AIDLRemoteInterfaceImpl.messageHandler = messageHandler;
    }

    /**
     * 上一次设置的音效模式
     */
    private int bassState = 0;

    @Override
    public void onConnect() {

    }

    /* start 下载相关 */

    @Override
    public int addDownloadTask(int kind, String savePath, String tag, int urls, AIDLDownloadDelegate delegate) {
        // kind and urls are enum ordinals for DownloadProxy.DownGroup and DownloadProxy.DownType;
        // a value outside either range throws ArrayIndexOutOfBoundsException back to the caller.
        // The result is whatever addTask returns for the task.
        return DownloadMgr.forGroup(DownloadProxy.DownGroup.values()[kind]).addTask(savePath, tag, DownloadProxy.DownType.values()[urls], delegate, null);
    }

    @Override
    public void cancelDownload(int kind) {
        // Here kind goes to DownloadMgr.cancelTask as a plain int, with no enum mapping as in
        // addDownloadTask.
        DownloadMgr.cancelTask(kind);
    }

    @Override
    public void cancelAllDownloads() {
        DownloadMgr.cancelAllTasks();
    }

    /* end 下载相关 */

    /* start 播放相关 */

    /**
     * 音量改变
     */
    @Override
    public void setVolumeScale(final float value) {
        PlayManager.getInstance().setVolumeScale(value);
    }

    /**
     * 设置播放器
     */
    @Override
    public void setPlayDelegate(final AIDLPlayDelegate binder) {
        // Queued on the play handler like the transport commands, so a new delegate takes effect
        // only after commands posted before it have run.
        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), new MessageManager.Runner() {
            @Override
            public void call() {
                PlayManager.getInstance().setPlayDelegate(binder);
            }
        });
    }

    @Override
    public void playById(final long id, final String out, final int act) {
        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), new MessageManager.Runner() {
            @Override
            public void call() {
                // Both this method and playAt(int) call PlayManager.playAt overloads; out and act
                // are passed unchanged.
                PlayManager.getInstance().playAt(id, out, act);
            }
        });
    }

    /**
     * 播放
     */
    @Override
    public void playAt(final int positon) {
        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), new MessageManager.Runner() {
            @Override
            public void call() {
                PlayManager.getInstance().playAt(positon);
            }
        });
    }

    /**
     * 播放当前音乐（恢复）
     */
    @Override
    public void resume() {
        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), new MessageManager.Runner() {
            @Override
            public void call() {
                PlayManager.getInstance().resume();
            }
        });
    }

    /**
     * 暂停播放
     */
    @Override
    public void pause() {
        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), new MessageManager.Runner() {
            @Override
            public void call() {
                PlayManager.getInstance().pause();
            }
        });
    }

    /**
     * 停止播放
     */
    @Override
    public void stop() {
        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), new MessageManager.Runner() {
            @Override
            public void call() {
                PlayManager.getInstance().stop();
            }
        });
    }

    @Override
    public void next() {
        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), new MessageManager.Runner() {
            @Override
            public void call() {
                PlayManager.getInstance().next();
            }
        });
    }

    @Override
    public void previous() {
        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), new MessageManager.Runner() {
            @Override
            public void call() {
                PlayManager.getInstance().previous();
            }
        });
    }

    @Override
    public void replay() {
        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), new MessageManager.Runner() {
            @Override
            public void call() {
                PlayManager.getInstance().replay();
            }
        });
    }

    /**
     * 获取播放状态
     */
    @Override
    public int getPlayState() {
        // Returned as an ordinal; the caller must map it back with the same PlayProxy.Status order.
        return PlayManager.getInstance().getStatus().ordinal();
    }

    /**
     * 获取播放进度
     */
    @Override
    public int getCurrentPosition() {
        return PlayManager.getInstance().getPosition();
    }

    /**
     * 获取缓冲时长
     */
    @Override
    public int getBufferedPosition() {
        return PlayManager.getInstance().getBufferedPosition();
    }

    /**
     * 获取总时长
     */
    @Override
    public int getDuration() {
        return PlayManager.getInstance().getDuration();
    }

    @Override
    public int getBufferPercent() {
        return PlayManager.getInstance().getBufferPercent();
    }

    @Override
    public int getMaxVolume() {
        return PlayManager.getInstance().getMaxVolume();
    }

    @Override
    public int getVolume() {
        return PlayManager.getInstance().getVolume();
    }

    @Override
    public boolean isPlaying() {
        // Read directly on the binder thread, so the answer can predate commands still queued on
        // the play handler; right after pause() returns, this can still report true.
        return PlayManager.getInstance().isPlaying();
    }

    @Override
    public void resetPlayer() {
        PlayManager.getInstance().reset();
    }

    @Override
    public void releasePlayer() {
        PlayManager.getInstance().releasePlayer();
    }

    @Override
    public PlayLogInfo getPlayLogInfo() {
        return PlayManager.getInstance().getPlayLogInfo();
    }

    @Override
    public float getPlaySpeed() {
        return PlayManager.getInstance().getPlaySpeed();
    }

    @Override
    public void setSource(String source) {
        PlayManager.getInstance().setSource(source);
    }

    @Override
    public void playChapter(BookBean bookBean, ChapterBean chapterBean) {
        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), new MessageManager.Runner() {
            @Override
            public void call() {
                // Plays from position 0; playChapterAt passes the caller's position instead.
                PlayManager.getInstance().play(bookBean, chapterBean, 0);
            }
        });
    }

    @Override
    public void playChapterAt(BookBean bookBean, ChapterBean chapterBean, int position) {
        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), new MessageManager.Runner() {
            @Override
            public void call() {
                PlayManager.getInstance().play(bookBean, chapterBean, position);
            }
        });

    }

    /* end 播放相关 */

    /* start 音效模块 */
    @Override
    public void setEqualizer(EqualizerItem item) {
        PlayManager.getInstance().setEqualizer(item);
    }

    @Override
    public void enableEqualizer(boolean open) {
        PlayManager.getInstance().enableEqualizer(open);
    }

    @Override
    public void setEffectValue(int which, int value) {
        PlayManager.getInstance().setEffectValue(which, value);
    }

    @Override
    public void setEffectEnabled(int which, boolean value) {
        PlayManager.getInstance().setEffectEnabled(which, value);
    }

    @Override
    public void basicTypes(int which, long value, boolean enable, float a, double b, String c) {

    }

    @Override
    public void enableBassBoost(boolean open) {
        PlayManager.getInstance().enableBassBoost(open);
    }

    @Override
    public void enableVirtualizer(boolean open) {
        PlayManager.getInstance().enableVirtualizer(open);
    }

    @Override
    public void setVolume(int value) {
        PlayManager.getInstance().setVolume(value);
    }

    @Override
    public void setPresetReverb(int value) {
        PlayManager.getInstance().setVirtualizer((short) value);
    }

    @Override
    public void setSoundEffect(int value) {
        // The volume adjustment is decided before the new effect is applied and relies on
        // bassState still holding the previous mode at that point.
        applyBassEffect(value);
        PlayManager.getInstance().setSoundEffect(value);
    }

    @Override
    public void setBassBoost(int value) {
        PlayManager.getInstance().setBassBoost((short) value);
    }

    @Override
    public void setVirtualizer(int value) {
        PlayManager.getInstance().setVirtualizer((short) value);
    }

    /* end 音效模块 */

    /**
     * 切换到模式 2 时调高音量，从模式 2 切走时调低音量
     */
    private void applyBassEffect(int mode) {
        // Repeating the current mode does nothing, so volume is raised or lowered once per actual
        // mode change.
        if (bassState == mode) return;

        // The flag defaults to true when never stored, which lets the first switch into mode 2
        // raise the volume.
        boolean isReset = ConfMgr.getBoolValue("audioeffect", "bassreset", true);
        // Entering mode 2 while the flag is false changes nothing here, because the else branch
        // needs the previous mode to be 2 and it cannot be when switching into 2.
        if (mode == 2 && isReset) {
            MessageManager.getInstance().asyncRun(200, new MessageManager.Runner() {
                @Override
                public void call() {
                    int volume = PlayManager.getInstance().getVolume();
                    // Raises the volume by a quarter, truncated, and caps it at getMaxVolume:
                    // volume 8 gives 8 + 2.0 = 10, and volume 7 gives 8.75, which becomes 8.
                    int newVolume = (int) (volume + volume * 0.25);
                    if (newVolume > PlayManager.getInstance().getMaxVolume()) {
                        newVolume = PlayManager.getInstance().getMaxVolume();
                    }
                    LogMgr.d("okok", "volume: " + volume + "    " + newVolume);
                    PlayManager.getInstance().setVolume(newVolume);
                }
            });
            // Cleared at once, not when the delayed runner fires, so a later entry into mode 2
            // will not raise again until leaving mode 2 sets the flag back to true.
            ConfMgr.setBoolValue("audioeffect", "bassreset", false, false);
        } else if (bassState == 2) {
            // Reached on any switch away from mode 2, whether or not the raise happened; it
            // re-arms the flag and lowers the volume.
            ConfMgr.setBoolValue("audioeffect", "bassreset", true, false);
            MessageManager.getInstance().asyncRun(200, new MessageManager.Runner() {
                @Override
                public void call() {
                    int volume = PlayManager.getInstance().getVolume();
                    // Lowers the volume by a fifth, truncated: 10 gives 10 - 2.0 = 8, undoing a
                    // raise from 8, but 8 reached from an original 7 gives 6.4, so 6, and round
                    // trips can drift downward.
                    int newVolume = (int) (volume - volume * 0.2);
                    if (newVolume < 0) {
                        newVolume = 0;
                    }
                    LogMgr.d("okok", "volume: " + volume + "    " + newVolume);
                    PlayManager.getInstance().setVolume(newVolume);
                }
            });
        }

        // Recorded after both branches so the next call compares against this mode.
        bassState = mode;
    }

    /* start 其他 */

    @Override
    public void exit() {
        // stop() only posts to the play handler; the cleanup below is posted separately with a 200
        // delay argument after stop has been queued.
        stop();
        // 释放资源
        MessageManager.getInstance().asyncRun(200, new MessageManager.Runner() {
            @Override
            public void call() {
                NetworkStateUtil.release();
                // 清空缓存文件
                KwFileUtils.deleteDir(DirUtils.getDirectory(14));

                // 结束进程
                android.os.Process.killProcess(android.os.Process.myPid());
                // Reached only if killProcess has not already ended the process.
                System.exit(0);
            }
        });
    }
    /* end 其他 */
}
