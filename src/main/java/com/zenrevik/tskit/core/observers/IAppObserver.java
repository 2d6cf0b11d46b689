package com.zenrevik.tskit.core.observers;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;

/**
 * 该文件的功能是:<br>
 * 1. 应用生命周期相关回调<br>
 */
public interface IAppObserver extends IObserverBase {
    /**
     * 应用程序启动时回调
     */
    void onAppStart();

    /**
     * 网络状态改变时回调.
     *
     * @param connected     当前是否已联网
     * @param wifiConnected 当前是否是WiFi连接
     */
    void onAppStateChanged(boolean connected, boolean wifiConnected);


    /**
     * Resume and exit take no arguments; the connected and wifi flags arrive only through
     * onAppStateChanged.
     */
    void onAppResume();


    void onAppExit();

    /**
     * 系统内存不足时回调
     */
    void onLowMemory();
}
