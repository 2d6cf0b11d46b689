/*
 * Module contract exposing a notification built from the current playback state.
 */
package cn.zenrevik.tingshucar.ui.notification;

import android.app.Notification;

import com.zenrevik.tskit.core.modulemgr.IModuleBase;

public interface INotificationMgr extends IModuleBase {

    /**
     * 获取通知栏
     */
    Notification getNotification();
}
