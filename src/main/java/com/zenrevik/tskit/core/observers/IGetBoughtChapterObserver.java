/*
 * Receives the ids of bought chapters, as strings, when a fetch succeeds.
 */
package com.zenrevik.tskit.core.observers;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;

import java.util.List;

public interface IGetBoughtChapterObserver extends IObserverBase {

    void onSuccess(List<String> boughtChapterIds);
}
