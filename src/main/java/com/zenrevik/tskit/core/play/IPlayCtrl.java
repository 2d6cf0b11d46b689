/*
 * Controls one player. The two play methods start a chapter from a local file or an online stream
 * and return an error code, and the other methods steer or query playback. PlayManager sets the
 * start position to -1 before each play.
 */
package com.zenrevik.tskit.core.play;

import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.service.PlayDelegate;

public interface IPlayCtrl {
	void setStartPosition(int startPostion);
	
	/*
	 * 播放在线有声内容
	 */	
    PlayDelegate.ErrorCode playOnline(BookBean bookInfo, ChapterBean chapter, int startPosition);
    
    /*
     * 播放本地有声内容
     */
    PlayDelegate.ErrorCode playLocal(BookBean bookInfo, ChapterBean chapterBean, int startPosition);

    void playAt(long rid, String path, int startPos);

	void stop();

	void resume();
	
	void pause();
	
	void seekTo(int progress);
	
	void setSpeed(float speed);
	
	PlayProxy.Status getStatus();
	
	int getPosition();
	
	int getDuration();

	int getBufferPercent();
}
