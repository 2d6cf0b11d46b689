package com.zenrevik.tskit.core.observers;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;

/**
 * 需付费相关的观察者
 */
public interface INeedPayObserver extends IObserverBase {
}
