package com.zenrevik.tskit.mgr.subscribe;

import com.zenrevik.tskit.open.bean.BookBean;

import java.util.List;

/**
 * 订阅管理：订阅/取消订阅专辑，查询订阅状态，缓存订阅列表
 */
public interface ISubscribeMgr {

    int STATE_NET_ERROR = -2;
    int STATE_NOT_SUBSCRIBED = 1;
    int STATE_SUBSCRIBED = 2;

    /**
     * Subscribes the book when it is not subscribed and cancels it when it is.
     */
    void subscribe(BookBean book, OnSubscriptCallBack callBack);

    /**
     * Asks the server; the callback gets STATE_SUBSCRIBED, STATE_NOT_SUBSCRIBED or STATE_NET_ERROR.
     */
    void isSubscribed(long bookId, OnIsSubscribeCallBack callBack);

    /**
     * Whether the playing book is in the cached subscribe list.
     */
    boolean isSubscribed();

    void setBooks(List<BookBean> books);

    List<BookBean> getBooks();

    List<BookBean> getSubscribeList();

    /**
     * Starts subscribing the playing book; false when nothing is playing.
     */
    boolean subscribeCurBook();

    boolean unsubscribeCurBook();

    boolean isCurBookSubscribed();

    /**
     * The manager calls onResult with the new state, or onFailure. Callers override one method of
     * each pair under the name they use: onResult/onSuccess for the result, and
     * onFailure/onFailed/onFail for the failure.
     */
    interface OnSubscriptCallBack {
        default void onResult(boolean isSubscribe) {
            onSuccess(isSubscribe);
        }

        default void onSuccess(boolean isSubscribe) {
        }

        default void onFailure() {
            onFailed();
        }

        default void onFailed() {
            onFail();
        }

        default void onFail() {
        }
    }

    interface OnIsSubscribeCallBack {
        void callback(int state);
    }
}
