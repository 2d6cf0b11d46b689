/*
 * Defines the now-playing screen's contract. The model reads the current book, its chapter list
 * and its subscription state. The view shows progress, book and chapter details, paid chapters and
 * subscription, and the presenter drives playback, subscribing, purchase and chapter paging. Each
 * of the three callback interfaces carries an asynchronous model result with a failure path and a
 * success path.
 */
package cn.zenrevik.tingshucar.ui.mvp.contract;

import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.mvp.presenter.IBasePresenter;

import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChargeInfo;

import java.util.List;

public interface NowPlayContract {
    interface IModel {
        /**
         * The returned wrapper belongs to the pending request; NowPlayModel returns null after
         * calling onFail when no book is playing.
         */
        ListenerWrapper fetchLatestChapter(OnLatestChapterCallBack callBack);
        List<ChapterBean> getChapterList();
        void fetchBookInfo(OnBookInfoCallBack callBack);
        void fetchSubscribeState(OnIsSubscribeCallback listener);
    }

    interface IView {
        void updateProgress(int playing, int total, int progress);
        void showBookInfo(BookBean bookBean, ChapterBean chapterBean);
        void showLatestChapter(ChapterBean chapterBean);
        void showChapters(List<ChapterBean> data, boolean selectAll, int count, int page);
        void showChargeChapters(List<ChapterBean> data, boolean enable, ChargeInfo chargeInfo);
        void setSubscribed(boolean isSubscribed);


        void showCurrentChapter(ChapterBean currentChapter);

        void setPlaying(boolean isPlay);
        void selectChapter(int page);

        void showEmpty();

        void refresh();
    }


    interface IPresenter<M, V> extends IBasePresenter<M, V> {
        void refreshData();

        void playFrom(PlaySourceType fromSource);

        void toggleSubscribe(boolean b);

        boolean canPlayChapter(ChapterBean chapterBean);

        void subscribe();

        void loadLatestChapter();
        void loadBookInfo();

        void playNext();
        void playPrevious();

        void purchase();
        ChargeInfo getChargeInfo();

        void onItemClick(int position, PlaySourceType fromSource);
    }

    interface OnBookInfoCallBack {
        void onFail();
        void onSuccess(BookBean bookBean, ChapterBean currentChapter);
    }

    interface OnLatestChapterCallBack {
        void onFail();
        void onSuccess(ChapterBean chapterBean);
    }

    /**
     * Both subscribed and not-subscribed arrive through onSuccess; onFail covers every other
     * outcome.
     */
    interface OnIsSubscribeCallback {
        void onFail();

        void onSuccess(boolean isSubscribed);
    }
}
