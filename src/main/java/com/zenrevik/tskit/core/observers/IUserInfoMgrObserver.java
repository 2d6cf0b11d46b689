package com.zenrevik.tskit.core.observers;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;

/**
 * 该文件的功能是:<br>
 * 1. 用户信息数据变化的回调<br>
 */
public interface IUserInfoMgrObserver extends IObserverBase {

    /**
     * Users are identified by an int id; login and logout go through onUserStatusChanged.
     */
    void onUserChanged(int userId);

    /**
     * @param isLogin true 登录 / false 退出
     */
    void onUserStatusChanged(int userId, boolean isLogin);
}
