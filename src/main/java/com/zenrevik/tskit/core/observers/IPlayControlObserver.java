/*
 * Callbacks for audio playback: start, pause, stop, completion, next and previous, speed, loop,
 * play mode, buffering and timing updates, plus loading of the chapter list and changes of the
 * current chapter. Failures arrive as PlayDelegate.ErrorCode values. onPlayError carries the
 * playback position and duration, while onChargeFailed carries a book id and a rid.
 * onChaptersLoaded passes the list together with the current index.
 */
package com.zenrevik.tskit.core.observers;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.service.PlayDelegate;

import java.util.List;

/**
 * 该文件的功能是:<br>
 * 1. 音频播放控制的回调<br>
 * 2. 音频章节与播放进度等内容的回调<br>
 */
public interface IPlayControlObserver extends IObserverBase {
    /**
     * 播放开始
     */
    void onPlayStart();

    /**
     * 播放速率变化
     */
    void onSpeedChanged(float speed);

    /**
     * 播放进度变化
     */
    void onProgressChanged(int progress);

    /**
     * 播放时间更新
     */
    void onTimeUpdate(int position, int duration, int buffer);

    /**
     * 播放发生了异常
     */
    void onPlayError(PlayDelegate.ErrorCode errcode, long position, long duration);

    /**
     * 播放状态变化
     */
    void onPlayStateChanged(boolean isPlaying);

    /**
     * 章节信息更新
     */
    void onChaptersLoaded(boolean success, List<ChapterBean> chapterLists, int currentIndex);

    /**
     * 播放暂停
     */
    void onPlayPause();

    /**
     * 当前章节变化
     */
    void onChapterChanged(int index);


    /**
     * 单曲循环回调
     */
    void onLoopChanged(boolean loop);


    /**
     * 播放停止
     */
    void onPlayStop();


    /**
     * 播放器缓冲状态变化
     */
    void onBufferingChanged(boolean isBuffering);


    /**
     * Neither next nor previous passes an index; onChapterChanged is the only one that carries a
     * chapter index.
     */
    void onPlayNext();

    void onPlayPrevious();

    /**
     * 播放完成
     */
    void onPlayComplete();

    /**
     * 播放模式变化
     */
    void onPlayModeChanged(int playMode);

    /**
     * 计费校验失败，与onPlayError同样带书籍id与章节id
     */
    void onChargeFailed(PlayDelegate.ErrorCode errorCode, long bookId, long rid);
}
