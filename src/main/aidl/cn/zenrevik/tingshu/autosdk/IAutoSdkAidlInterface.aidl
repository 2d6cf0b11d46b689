package cn.zenrevik.tingshu.autosdk;

import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;

// Play control and lists for other apps (AutoSdkService). Lists are Gson JSON, "" when empty.
interface IAutoSdkAidlInterface {
    void setPlayMode(int mode);
    int getPlayState();
    int getPlayerStatus();
    ChapterBean getCurChapter();
    BookBean getCurBook();
    int getProgress();
    int getDuration();
    boolean resume();
    boolean pause();
    boolean playNext();
    boolean playPrevious();
    void setPlaySpeed(float speed);
    float getPlaySpeed();
    String getLocalPath();
    boolean subscribe();
    boolean unsubscribe();
    boolean isSubscribed();
    String getRecentListJson();
    String getSubscribeListJson();
}
