/*
 * Reports a subscription change for a book, with the book and whether it is now subscribed.
 */
package com.zenrevik.tskit.core.observers;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;
import com.zenrevik.tskit.open.bean.BookBean;

public interface ISubscribeObserver extends IObserverBase {
    /**
     * @param isSubscribed true 订阅；false 取消订阅
     */
    void onSubscribeChanged(BookBean bookBean, boolean isSubscribed);
}
