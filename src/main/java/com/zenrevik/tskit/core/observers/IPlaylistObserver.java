/*
 * Notifies that a playlist changed and identifies the list by an integer type.
 */
package com.zenrevik.tskit.core.observers;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;

public interface IPlaylistObserver extends IObserverBase {

    void onListChanged(int listType);

}
