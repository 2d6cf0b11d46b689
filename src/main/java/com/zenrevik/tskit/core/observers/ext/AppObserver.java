/*
 * Base implementation of IAppObserver whose app start, state, resume, exit and low-memory
 * callbacks all do nothing. Subclasses override only the events they need.
 */
package com.zenrevik.tskit.core.observers.ext;

import com.zenrevik.tskit.core.observers.IAppObserver;

/** App状态监听器*/
public class AppObserver implements IAppObserver {
	
	/**
	 * 启动完成
	 */
    @Override public void onAppStart() {}

    @Override public void onAppStateChanged(boolean connected, boolean wifiConnected) {
    }

    @Override public void onAppResume() {

    }

    @Override public void onAppExit() {}

    @Override public void onLowMemory() {}
}
