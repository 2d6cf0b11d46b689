/*
 * Adapter for IPlayControlObserver in which every play event callback does nothing, so a subclass
 * overrides only the ones it needs. The one exception is onChargeFailed, which hands its arguments
 * to onPlayError. A subclass that handles onPlayError therefore also gets charge failures, with
 * the same error code, book id and chapter id, unless it overrides onChargeFailed as well.
 */
package com.zenrevik.tskit.core.observers.ext;

import com.zenrevik.tskit.core.observers.IPlayControlObserver;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.service.PlayDelegate;

import java.util.List;

/**
 * 播放状态回调
 */
public class PlayControlObserver implements IPlayControlObserver {

    /*
     * 改变播放状态
     */
    @Override public void onPlayStateChanged(boolean isPlaying) {
    }

    /*
     * 播放开始
     */
    @Override public void onPlayStart() {}

    /*
     * 播放暂停
     */
    @Override public void onPlayPause() {}

    /*
     * 播放停止
     */
    @Override public void onPlayStop() {}

    /*
     * 播放错误
     */
    @Override public void onPlayError(PlayDelegate.ErrorCode errorCode, long bookId, long rid) {}

    /*
     * 播放完成
     */
    @Override public void onPlayComplete() {}

    @Override public void onPlayModeChanged(int playMode) {}

    /*
     * 计费失败按播放错误处理
     */
    @Override public void onChargeFailed(PlayDelegate.ErrorCode errorCode, long bookId, long rid) {
        // Calls the possibly overridden onPlayError, so a charge failure looks like a play error
        // to subclasses.
        onPlayError(errorCode, bookId, rid);
    }

    /*
     * 更改播放倍速
     */
    @Override public void onSpeedChanged(float newSpeed) {

    }


    @Override
    public void onPlayNext() {

    }

    @Override
    public void onPlayPrevious() {

    }

    @Override
    public void onChapterChanged(int index) {

    }

    /*
     * 改变播放进度
     */
    @Override public void onProgressChanged(int progress) {

    }

    @Override
    public void onLoopChanged(boolean isLoop) {

    }

    @Override
    public void onTimeUpdate(int position, int duration, int notify) {

    }

    @Override
    public void onBufferingChanged(boolean isBuffering) {

    }

    /*
     * 加载章节完成
     */
    @Override public void onChaptersLoaded(boolean isViewMore, List<ChapterBean> listChapter,
                                 int currentIndex) {
    }
}
