/*
 * Keeps the playback notification in step with player, account and subscription events through a
 * lazily created singleton. init registers three observers with the message manager; apart from
 * the empty play-state callback, each callback reads the current chapter from the play helper and
 * passes it to updateNotification. updateNotification hands building and posting to the one
 * KwNotificationManager created in the constructor. release detaches the same observer fields.
 * getNotification builds a notification from current state without posting it.
 */
package cn.zenrevik.tingshucar.ui.notification;

import android.app.Notification;

import cn.zenrevik.tingshucar.ui.notification.manager.KwNotificationManager;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.ISubscribeObserver;
import com.zenrevik.tskit.core.observers.IUserInfoMgrObserver;
import com.zenrevik.tskit.core.observers.ext.PlayControlObserver;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;

public class NotificationMgr implements INotificationMgr {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile NotificationMgr instance;
    private static Object lock = new Object();
    private KwNotificationManager notificationManager = null;

    private NotificationMgr() {

        notificationManager = new KwNotificationManager();
    }

    /**
     * Refreshes only when a chapter is loaded; with none, a subscription change leaves the
     * notification as it is.
     */
    private ISubscribeObserver subscribeObserver = new ISubscribeObserver() {
        @Override
        public void onSubscribeChanged(BookBean mBookInfo, boolean isSubscribe) {
            ChapterBean curChapter = KwTsApi.getPlayHelper().getCurChapter();
            if (curChapter != null) {
                updateNotification(curChapter, null);
            }


        }
    };

    /**
     * Both callbacks pass the chapter even when it is null, which makes the manager post its
     * placeholder notification.
     */
    private IUserInfoMgrObserver userInfoObserver = new IUserInfoMgrObserver() {
        @Override
        public void onUserChanged(int reason) {
            ChapterBean curChapter = KwTsApi.getPlayHelper().getCurChapter();
            updateNotification(curChapter, null);
        }

        @Override
        public void onUserStatusChanged(int reason, boolean isVip) {
            ChapterBean curChapter = KwTsApi.getPlayHelper().getCurChapter();
            updateNotification(curChapter, null);
        }
    };
    private PlayControlObserver playControlObserver = new PlayControlObserver() {
        @Override
        public void onPlayStart() {
            ChapterBean curChapter = KwTsApi.getPlayHelper().getCurChapter();
            if (curChapter != null) {
                updateNotification(curChapter, null);
            }
        }

        @Override
        public void onPlayStateChanged(boolean isPlaying) {

        }

        @Override
        public void onPlayPause() {
            ChapterBean curChapter = KwTsApi.getPlayHelper().getCurChapter();
            if (curChapter != null) {
                // Pause sets a ticker of artist, hyphen, name; for example artist "A" and chapter
                // "B" give "A-B". Every other event passes a null ticker.
                String ticker = curChapter.mArtist + "-" + curChapter.mName;

                updateNotification(curChapter, ticker);
            }
        }

        @Override
        public void onPlayStop() {
            ChapterBean curChapter = KwTsApi.getPlayHelper().getCurChapter();
            // Stop and next refresh without a null check, so an empty player yields the
            // placeholder notification.
            updateNotification(curChapter, null);
        }

        @Override
        public void onPlayNext() {
            ChapterBean curChapter = KwTsApi.getPlayHelper().getCurChapter();
            updateNotification(curChapter, null);
        }
    };

    public static INotificationMgr getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new NotificationMgr();
                }
            }
        }
        return instance;
    }

    @Override
    public Notification getNotification() {
        // Builds a fresh notification from the current chapter and book; it is not posted here.
        return notificationManager.getCurrentNotification();
    }

    public void updateNotification(ChapterBean chapterBean, String ticker) {
        notificationManager.updateNotification(chapterBean, ticker);
    }


    @Override
    public void init() {
        // Each observer field is attached once here, and release detaches the same instances, so
        // replacing a field between the two calls would leave the old observer attached.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_TINGSHUCONTROL, playControlObserver);
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_SUBSCRIBE, subscribeObserver);
    }

    @Override
    public void release() {
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_TINGSHUCONTROL, playControlObserver);
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_SUBSCRIBE, subscribeObserver);
    }

}
