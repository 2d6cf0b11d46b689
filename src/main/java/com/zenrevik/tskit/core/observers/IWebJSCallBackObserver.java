/*
 * Delivers web JavaScript callbacks as two strings, the second holding JSON data.
 */
package com.zenrevik.tskit.core.observers;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;

public interface IWebJSCallBackObserver extends IObserverBase {

    void onJSCallBack(String methford, String jsondata);

}
