/*
 * Receives the order id when a payment succeeds.
 */
package com.zenrevik.tskit.core.observers;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;

/**
 * 该文件的功能是:<br>
 * 1. 用户支付结果<br>
 */
public interface IWebPAyObserver extends IObserverBase {

    void onSuccess(String orderId);

}
