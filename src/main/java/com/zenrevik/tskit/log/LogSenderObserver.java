/*
 * Receives log send results from LogSender through ILogSenderObserver. Client-file results clear
 * the uploading flag and record a successful send in LogDef, while real-time results update total
 * and success counts and a countdown of successes.
 */
package com.zenrevik.tskit.log;

import android.text.TextUtils;

import com.zenrevik.tskit.core.observers.ILogSenderObserver;

public class LogSenderObserver implements ILogSenderObserver {
	public long retryInterval = 3;
	public long totalCount = 0, successCount = 0;

	private boolean uploading = false;
	/**
	 * Initialised from retryInterval, which must be declared first: with the default 3 it reaches
	 * 0 on the third success and is then reset to 3.
	 */
	private long countdown = retryInterval; 

	@Override
	public void onLogSent(boolean success) {
		LogMgr.logDebug("LogSenderObserver", "[ILogSenderObserver_sendClientLogFinish] success = " + success);
		uploading = false;
		if (success) {
			LogDef.markSendSuccess();
		}
	}

	@Override
	public void onLogSendResult(boolean success, String act) {
		LogMgr.logDebug("LogSenderObserver", "[ILogSenderObserver_sendRealtimeLogFinish] act = " + (TextUtils.isEmpty(act) ? "?UNKOWN?" : act) + ", success = " + success);
		totalCount++;

		// 判断是否发送日志成功
		if(success){
			successCount++;

			countdown--;
			if (!uploading && countdown <= 0) {
				countdown = retryInterval;
				if (LogMgr.isEnabled()) {
					uploading = true;
				}
			}

			// 根据类型处理
			if (TextUtils.isEmpty(act)) {
				return;
			}

			act.equalsIgnoreCase(LogDef.OldLogType.TT_ACTIVATE.name());
		}
	}
}
