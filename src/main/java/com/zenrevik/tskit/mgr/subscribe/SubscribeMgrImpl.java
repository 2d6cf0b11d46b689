/*
 * The subscribe list lives in one in-memory list guarded by the instance's monitor. Every method
 * that reads or changes it is synchronized, and getBooks hands out copies. subscribe first asks
 * the server for the book's current state and then sends the opposite action. subscribeCurBook and
 * unsubscribeCurBook skip that check and take no callback. init attaches the user observer and
 * loads the list if a user is already logged in. Any KwTsApi reply counts as success only when its
 * code is 1000.
 */
package com.zenrevik.tskit.mgr.subscribe;

import android.support.annotation.Nullable;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.ISubscribeObserver;
import com.zenrevik.tskit.core.observers.IUserInfoMgrObserver;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.SubscribeListInfo;
import com.zenrevik.tskit.open.param.HttpParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscribes and cancels books through KwTsApi and keeps the subscribe list of the logged-in user.
 * The list is loaded on login, emptied on logout and updated after each change, and every change
 * is told to the OBSERVER_SUBSCRIBE observers. Results come on the main thread.
 */
public class SubscribeMgrImpl implements ISubscribeMgr {

    /**
     * The digest of albums, the kind of item subscribed here.
     */
    private static final String DIGEST_ALBUM = "82";

    /**
     * The instance is created when Inner is first loaded, on the first getInstance call, and JVM
     * class initialisation makes that creation happen once even across threads.
     */
    private static class Inner {
        private static SubscribeMgrImpl instance = new SubscribeMgrImpl();
    }

    public static SubscribeMgrImpl getInstance() {
        return Inner.instance;
    }

    /**
     * setBooks replaces this list wholesale, and updateBook and removeBook change it in place. All
     * three hold the lock, and new subscriptions go to index 0.
     */
    private List<BookBean> books = new ArrayList<>();

    private SubscribeMgrImpl() {
    }

    /**
     * Follows the user: login loads the list, logout empties it.
     */
    public void init() {
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_USERINFO, new IUserInfoMgrObserver() {
            @Override
            public void onUserChanged(int userId) {
                // Clearing right away makes isCurBookSubscribed answer false for the new user
                // until a fresh list is loaded.
                setBooks(null);
            }

            @Override
            public void onUserStatusChanged(int userId, boolean isLogin) {
                // This reloads on every status change. The cache is replaced only when the reply
                // has code 1000 and data, so a failed reload leaves the previous list in place.
                loadBooks();
            }
        });
        // The observer only fires on later changes, so a user who is already logged in (status 1)
        // is loaded here.
        if (KwTsApi.getTsUserInfo().getLoginStatus() == 1) {
            loadBooks();
        }
    }

    private void loadBooks() {
        // One request from start 0 with count 10000, so the cache holds at most what that single
        // page returns.
        KwTsApi.fetchSubscribeList(new HttpParam.SubscribeListBuilder()
                .setType(DIGEST_ALBUM)
                .setStart(0)
                .setCount(10000)
                .build(), new KwTsApi.OnFetchCallback<SubscribeListInfo>() {
            @Override
            public void onFetched(ResultInfo result, @Nullable SubscribeListInfo data) {
                if (result.code == 1000 && data != null) {
                    setBooks(data.getBooks());
                }
            }
        }, null);
    }

    @Override
    public void subscribe(final BookBean book, final OnSubscriptCallBack callBack) {
        // A null book fails at once, and no request is made.
        if (book == null) {
            if (callBack != null) {
                callBack.onFailure();
            }
            return;
        }
        // The state comes from the server, not the cache, so the action matches the server even
        // when the cache is stale. For example, a reply of STATE_NOT_SUBSCRIBED (1) gives
        // subscribe=true, and STATE_SUBSCRIBED (2) gives a cancel.
        isSubscribed(book.mBookId, new OnIsSubscribeCallBack() {
            @Override
            public void callback(int state) {
                if (state == STATE_NET_ERROR) {
                    if (callBack != null) {
                        callBack.onFailure();
                    }
                    return;
                }
                subscribeOrCancel(book, state != STATE_SUBSCRIBED, callBack);
            }
        });
    }

    private void subscribeOrCancel(final BookBean book, final boolean subscribe, final OnSubscriptCallBack callBack) {
        HttpParam.SubscribeBuilder builder = new HttpParam.SubscribeBuilder()
                .setType(DIGEST_ALBUM)
                .setSourceId(String.valueOf(book.mBookId));
        if (subscribe) {
            builder.actionSubscribe();
        } else {
            builder.actionCancelSubscribe();
        }
        KwTsApi.subscribeOrCancel(builder.build(), new KwTsApi.OnFetchCallback<String>() {
            @Override
            public void onFetched(ResultInfo result, @Nullable String data) {
                // A failure leaves the cache unchanged and notifies no observer.
                if (result.code != 1000) {
                    if (callBack != null) {
                        callBack.onFailure();
                    }
                    return;
                }
                // The cache is updated before the asynchronous observer notice and the callback,
                // so anyone reading getBooks from either sees the new state.
                updateBook(book, subscribe);
                MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_SUBSCRIBE, new MessageManager.Caller<ISubscribeObserver>() {
                    @Override
                    public void call() {
                        ob.onSubscribeChanged(book, subscribe);
                    }
                });
                if (callBack != null) {
                    callBack.onResult(subscribe);
                }
            }
        }, null);
    }

    @Override
    public void isSubscribed(final long bookId, final OnIsSubscribeCallBack callBack) {
        KwTsApi.isSubscribe(new HttpParam.IsSubscribeBuilder()
                .setType(DIGEST_ALBUM)
                .setSid(String.valueOf(bookId))
                .build(), new KwTsApi.OnFetchCallback<String>() {
            @Override
            public void onFetched(ResultInfo result, @Nullable String data) {
                int state;
                // Any code other than 1000 is reported as STATE_NET_ERROR, whatever data holds.
                if (result.code != 1000) {
                    state = STATE_NET_ERROR;
                } else if ("true".equals(data)) {
                    state = STATE_SUBSCRIBED;
                } else {
                    state = STATE_NOT_SUBSCRIBED;
                    removeBook(bookId);
                }
                if (callBack != null) {
                    callBack.callback(state);
                }
            }
        }, null);
    }

    @Override
    public boolean isSubscribed() {
        return isCurBookSubscribed();
    }

    @Override
    public synchronized void setBooks(List<BookBean> books) {
        // Storing a copy keeps later changes to the caller's list out of the cache, and a null
        // list becomes an empty one.
        this.books = books == null ? new ArrayList<BookBean>() : new ArrayList<>(books);
    }

    /**
     * A copy of the cached list, newest subscription first; never null.
     */
    @Override
    public synchronized List<BookBean> getBooks() {
        return new ArrayList<>(books);
    }

    @Override
    public List<BookBean> getSubscribeList() {
        return getBooks();
    }

    @Override
    public boolean subscribeCurBook() {
        BookBean book = KwTsApi.getPlayHelper().getCurBook();
        if (book == null) {
            return false;
        }
        // No server check is made first and no callback is given, so true only means a request was
        // started, not that it succeeded.
        subscribeOrCancel(book, true, null);
        return true;
    }

    @Override
    public boolean unsubscribeCurBook() {
        BookBean book = KwTsApi.getPlayHelper().getCurBook();
        if (book == null) {
            return false;
        }
        subscribeOrCancel(book, false, null);
        return true;
    }

    @Override
    public synchronized boolean isCurBookSubscribed() {
        BookBean book = KwTsApi.getPlayHelper().getCurBook();
        if (book == null) {
            return false;
        }
        for (BookBean subscribed : books) {
            // Books are matched by mBookId, not by object identity.
            if (subscribed.mBookId == book.mBookId) {
                return true;
            }
        }
        return false;
    }

    private synchronized void updateBook(BookBean book, boolean subscribed) {
        // Removing before inserting at 0 keeps at most one entry per id and moves a re-subscribed
        // book to the front.
        removeBook(book.mBookId);
        if (subscribed) {
            books.add(0, book);
        }
    }

    private synchronized void removeBook(long bookId) {
        // Walking backwards lets remove(i) run without shifting elements not yet visited, so every
        // entry with the id is removed.
        for (int i = books.size() - 1; i >= 0; i--) {
            if (books.get(i).mBookId == bookId) {
                books.remove(i);
            }
        }
    }
}
