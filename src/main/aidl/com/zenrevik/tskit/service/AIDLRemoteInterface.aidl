package com.zenrevik.tskit.service;

import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.EqualizerItem;
import com.zenrevik.tskit.open.bean.PlayLogInfo;
import com.zenrevik.tskit.service.AIDLDownloadDelegate;
import com.zenrevik.tskit.service.AIDLPlayDelegate;

// The remote player (RemoteService, AIDLRemoteInterfaceImpl).
interface AIDLRemoteInterface {
    void onConnect();
    int addDownloadTask(int kind, String savePath, String tag, int urls, AIDLDownloadDelegate delegate);
    void cancelDownload(int kind);
    void cancelAllDownloads();
    void setVolumeScale(float value);
    void setPlayDelegate(AIDLPlayDelegate binder);
    void playById(long id, String output, int act);
    void playAt(int positon);
    void resume();
    void pause();
    void stop();
    void next();
    void previous();
    void replay();
    int getPlayState();
    int getCurrentPosition();
    int getBufferedPosition();
    int getDuration();
    int getBufferPercent();
    int getMaxVolume();
    int getVolume();
    boolean isPlaying();
    void resetPlayer();
    void releasePlayer();
    PlayLogInfo getPlayLogInfo();
    float getPlaySpeed();
    void setSource(String source);
    void playChapter(in BookBean bookBean, in ChapterBean chapterBean);
    void playChapterAt(in BookBean bookBean, in ChapterBean chapterBean, int position);
    void setEqualizer(in EqualizerItem item);
    void enableEqualizer(boolean open);
    void setEffectValue(int which, int value);
    void setEffectEnabled(int which, boolean value);
    void basicTypes(int which, long value, boolean enable, float a, double b, String c);
    void enableBassBoost(boolean open);
    void enableVirtualizer(boolean open);
    void setVolume(int value);
    void setPresetReverb(int value);
    void setSoundEffect(int value);
    void setBassBoost(int value);
    void setVirtualizer(int value);
    void exit();
}
