/*
 * Supplies now-playing data from KwTsApi's play helper and subscribe manager and reports it
 * through the contract callbacks. Book info and the chapter list are read at once from the current
 * play state. The latest chapter is fetched as a one-item, reverse-sorted page, and the
 * subscription state comes back as an asynchronous status code. Each path that needs a current
 * book calls onFail when none is playing.
 */
package cn.zenrevik.tingshucar.ui.mvp.model;

import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.mvp.contract.NowPlayContract;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.mgr.subscribe.ISubscribeMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChapterListInfo;
import com.zenrevik.tskit.open.param.ChapterListParam;
import com.zenrevik.tskit.open.param.HttpParam;

import java.util.List;

public class NowPlayModel implements NowPlayContract.IModel {

    /**
     * Succeeds only when exactly one chapter comes back. A null info, a null list, or an empty or
     * longer list all call onFail, and resultInfo is never checked. A null callback is skipped on
     * both branches.
     */
    private static void dispatchLatestChapter(NowPlayContract.OnLatestChapterCallBack back, ResultInfo resultInfo, ChapterListInfo chapterListInfo) {
        List<ChapterBean> chapterBeans = chapterListInfo == null ? null : chapterListInfo.getChapterBeans();

        if(chapterBeans!=null && chapterBeans.size()==1){
            if (back != null) {
                back.onSuccess(chapterBeans.get(0));
            }
        }else{
            if (back != null) {
                back.onFail();
            }
        }
    }

    @Override
    public ListenerWrapper fetchLatestChapter( NowPlayContract.OnLatestChapterCallBack back) {
        BookBean book = KwTsApi.getPlayHelper().getCurrentBook();
        // With no current book there is no request to track, so it fails at once and returns null;
        // callers must null-check the wrapper.
        if(book == null) {
            if (back != null) {
                back.onFail();
            }
            return null;
        }

        // one chapter, first page, reverse sort
        return KwTsApi.fetchChapterList(new HttpParam.ChapterListBuilder()
                .setBookId(book.mBookId+"").setSortByType(ChapterListParam.SORT_TYPE_REVERSE)
                .setPageNum(0)
                .setPageSize(1).build(), (ResultInfo resultInfo, ChapterListInfo chapterListInfo) -> dispatchLatestChapter(back, resultInfo, chapterListInfo), null);
    }

    @Override
    public List<ChapterBean> getChapterList() {
        return KwTsApi.getPlayHelper().getChapterList();
    }

    @Override
    public void fetchBookInfo(NowPlayContract.OnBookInfoCallBack back) {
        ChapterBean currentChapter = KwTsApi.getPlayHelper().getCurrentChapter();
        BookBean book = KwTsApi.getPlayHelper().getCurrentBook();
        // Success needs both a current chapter and a current book; with a null callback nothing is
        // reported.
        if (back != null
                && currentChapter != null
                && book != null) {
            back.onSuccess(book, currentChapter);
        } else {
            if (back != null) {
                back.onFail();
            }
        }
    }

    @Override
    public void fetchSubscribeState(NowPlayContract.OnIsSubscribeCallback listener) {
        // A null listener returns before any query is made.
        if (listener == null) {
            return;
        }
        BookBean book = KwTsApi.getPlayHelper().getCurrentBook();
        if (book == null) {
            listener.onFail();
            return;
        }

        KwTsApi.getSubscribeMgr().isSubscribed(book.mBookId, new ISubscribeMgr.OnIsSubscribeCallBack() {
            @Override
            public void callback(int status) {
                // 2: subscribed, 1: not subscribed, -2: network error
                if (status == 2) {
                    listener.onSuccess(true);
                } else if (status == 1) {
                    listener.onSuccess(false);
                } else {
                    // Any status other than 2 or 1 is a failure, but only -2 also shows the
                    // network toast; for example, a status of 0 fails silently.
                    listener.onFail();
                    if (status == -2) {
                        ToastUtils.showSpecialToast(R.string.network_error_tip);
                    }
                }
            }
        });

    }
}
