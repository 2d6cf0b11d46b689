/*
 * Binder implementation that lets another process query and drive the player. Reads such as state,
 * chapter, book, progress and speed are answered synchronously from the player helper. Resume,
 * pause, next and previous are posted to the message manager and run later. Subscription calls act
 * on the current book, and the recent and subscribed lists are returned as JSON strings.
 */
package cn.zenrevik.tingshucar.service;

import cn.zenrevik.tingshu.autosdk.IAutoSdkAidlInterface;
import cn.zenrevik.tingshucar.kwcarplay.KwCarPlay;

import com.google.gson.Gson;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.RecentBean;
import com.zenrevik.tskit.playcontrol.PlayHelper;

import java.util.List;

public class AutoSdkAidlImpl extends IAutoSdkAidlInterface.Stub {

    @Override
    public void setPlayMode(int mode) {
        PlayHelper.getInstance().setPlayMode(mode);
    }

    @Override
    public int getPlayState() {
        // Returns the status enum's ordinal, so clients see numbers that follow the enum's
        // declaration order; reordering its constants changes them.
        return PlayHelper.getInstance().getStatus().ordinal();
    }

    @Override
    public int getPlayerStatus() {
        return KwCarPlay.getPlayerStatus();
    }

    @Override
    public ChapterBean getCurChapter() {
        return PlayHelper.getInstance().getCurChapter();
    }

    @Override
    public BookBean getCurBook() {
        return PlayHelper.getInstance().getCurBook();
    }

    @Override
    public int getProgress() {
        return PlayHelper.getInstance().getProgress();
    }

    @Override
    public int getDuration() {
        return PlayHelper.getInstance().getDuration();
    }

    @Override
    public boolean resume() {
        // Posted asynchronously, so the player call does not run on the binder thread. The
        // returned true only means the request was queued, not that playback resumed.
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                KwTsApi.getPlayHelper().resume();
            }
        });
        return true;
    }

    @Override
    public boolean pause() {
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                KwTsApi.getPlayHelper().pause();
            }
        });
        return true;
    }

    @Override
    public boolean playNext() {
        // Same queued pattern as resume; the arguments to skipChapter are kept as they stand.
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                KwTsApi.getPlayHelper().skipChapter(false, 2);
            }
        });
        return true;
    }

    @Override
    public boolean playPrevious() {
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                KwTsApi.getPlayHelper().playPrevious();
            }
        });
        return true;
    }

    @Override
    public void setPlaySpeed(float speed) {
        // Unlike the transport commands, speed is set directly on the calling binder thread.
        KwTsApi.getPlayHelper().setSpeed(speed);
    }

    @Override
    public float getPlaySpeed() {
        return KwTsApi.getPlayHelper().getSpeed();
    }

    @Override
    public String getLocalPath() {
        return null;
    }

    @Override
    public boolean subscribe() {
        return KwTsApi.getSubscribeMgr().subscribeCurBook();
    }

    @Override
    public boolean unsubscribe() {
        return KwTsApi.getSubscribeMgr().unsubscribeCurBook();
    }

    @Override
    public boolean isSubscribed() {
        return KwTsApi.getSubscribeMgr().isCurBookSubscribed();
    }

    @Override
    public String getRecentListJson() {
        // At most the first ten entries are sent; subList is a view of the manager's list,
        // serialised at once. A null or empty list gives an empty string rather than "[]", which
        // clients must read as no data.
        List<RecentBean> recentList = KwTsApi.getRecentMgr().getRecentList();
        if (recentList != null && recentList.size() > 0) {
            //最多10条
            List<RecentBean> request = recentList;
            if (recentList.size() > 10) {
                request = recentList.subList(0, 10);
            }
            return new Gson().toJson(request);
        }
        return "";
    }

    @Override
    public String getSubscribeListJson() {
        // Unlike the recent list, the subscription list is sent in full with no cap; null or empty
        // also gives "".
        List<BookBean> subscribeBookList = KwTsApi.getSubscribeMgr().getSubscribeList();
        if (subscribeBookList != null && subscribeBookList.size() > 0) {
            return new Gson().toJson(subscribeBookList);
        }
        return "";
    }
}
