/*
 * Callbacks for configuration changes, identified by mode type and key, and for the outcome of
 * loading.
 */
package com.zenrevik.tskit.core.observers;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;

public interface IConfigMgrObserver extends IObserverBase {

    void onConfigChanged(String modeType, String key);

    void onConfigLoaded(boolean success);

}
