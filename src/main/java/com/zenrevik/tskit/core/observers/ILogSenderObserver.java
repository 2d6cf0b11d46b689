/*
 * Callbacks for the outcome of log sending: one gives success and a message, the other signals
 * that sending ended.
 */
package com.zenrevik.tskit.core.observers;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;

/**
 * 该文件的功能是:<br>
 * 1. 日志发送<br>
 * 2. 发送成功与否的回调<br>
 */
public interface ILogSenderObserver extends IObserverBase {

    void onLogSendResult(boolean success, String msg);

    /**
     * 日志发送结束
     */
    void onLogSent(boolean success);
}
