/*
 * Turns ACTION_CONFIG_CHANGED broadcasts into onConfigChanged calls for OBSERVER_CONF observers.
 * Changes announced by broadcast therefore reach the same observers as ConfMgrImpl's own change
 * notifications.
 */
package com.zenrevik.tskit.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IConfigMgrObserver;
import com.zenrevik.tskit.log.LogMgr;

/**
 * 配置文件变更接收器
 **/
public class ConfigChangedReceiver extends BroadcastReceiver {
    public static final String ACTION_CONFIG_CHANGED = "cn.zenrevik.tingshu.action.ConfigChanged";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!ACTION_CONFIG_CHANGED.equals(action)) {
            return;
        }
        // A missing section becomes "", while a missing key is passed on as null.
        String section = intent.getStringExtra("section");
        if (section == null)
            section = "";

        final String key = intent.getStringExtra("key");
        // Copied to a final local because section is reassigned above and the anonymous Caller can
        // only capture final locals.
        final String tempSection = section;

        LogMgr.logDebug("config-receiver", String.format("config changed: %s,%s", tempSection, key));
        MessageManager.getInstance().notifyObservers(MessageID.OBSERVER_CONF, new MessageManager.Caller<IConfigMgrObserver>() {
            @Override
            public void call() {
                ob.onConfigChanged(tempSection, key);
            }
        });

    }
}
