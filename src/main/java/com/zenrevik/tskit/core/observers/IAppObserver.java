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
     * 应用程序的状态改变时回调.
     *
     * @param isUIProcess       true是UI进程
     * @param isForegroundState 当前是否是前台
     */
    void onAppStateChanged(boolean isUIProcess, boolean isForegroundState);


    /**
     * Resume and exit take no arguments; process and foreground state arrive only through
     * onAppStateChanged.
     */
    void onAppResume();


    void onAppExit();

    /**
     * 系统内存不足时回调
     */
    void onLowMemory();
}
