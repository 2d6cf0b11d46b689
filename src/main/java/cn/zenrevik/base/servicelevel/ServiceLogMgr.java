/*
 * Runs a single background looper thread that sends logs and retries failed ones from disk.
 * enqueueLog posts a log to the thread's handler, which sends it through ServiceLogSender when
 * online and otherwise stores it with OfflineLogMgr. A check message is posted at thread start, on
 * each app-state change to connected, and again every ten minutes; it loads stored logs and sends
 * them in a later message, deleting each one that succeeds. startLogging must run first, because
 * until the thread has created its handler enqueueLog returns false and the log is dropped.
 */
package cn.zenrevik.base.servicelevel;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.zenrevik.base.servicelevel.bean.OfflineLog;
import cn.zenrevik.base.servicelevel.bean.TsBaseLog;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.ext.AppObserver;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import java.util.List;

/**
 * 日志管理器
 */
public class ServiceLogMgr {
    /**
     * Its handler is created inside run, so it stays null until the thread has started and reached
     * that point; every poster checks for null.
     */
    private static ServiceLogThread logThread = new ServiceLogThread();
    private static AppObserver appObserver = new AppObserver() {
        @Override
        public void onAppStateChanged(boolean connected, boolean wifiConnected) {
            super.onAppStateChanged(connected, wifiConnected);
            if (connected) {
                // Each connection event starts another check, and each check schedules its own
                // ten-minute repeat.
                if (logThread.handler != null) {
                    logThread.handler.sendEmptyMessage(3);
                }
            }
        }
    };

    /**
     * Call once, since starting the same Thread twice throws IllegalThreadStateException; also
     * subscribes the observer so reconnects trigger a check.
     */
    public static void startLogging() {
        logThread.start();
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_APP, appObserver);
    }

    /**
     * 发送日志
     *
     * @param log 日志
     * @return true 成功 false 失败
     */
    public static boolean enqueueLog(TsBaseLog log) {
        // Returns false while the handler does not exist yet; the callers in ServiceLogUtils
        // ignore this result.
        if (logThread.handler != null) {
            Message msg = logThread.handler.obtainMessage();
            msg.what = 1;
            msg.obj = log;
            logThread.handler.sendMessage(msg);
            return true;
        }
        return false;
    }

    /**
     * Runs on the log thread from the check message; the files are read now but sent in a separate
     * message queued behind any pending work.
     */
    private static void sendOfflineLogs() {
        if (!OfflineLogMgr.hasOfflineLogs()) {
            return;
        }
        if (logThread.handler != null) {
            List<OfflineLog> logList = OfflineLogMgr.loadOfflineLogs();
            if (logList != null) {
                Message msg = logThread.handler.obtainMessage();
                msg.what = 2;
                msg.obj = logList;
                logThread.handler.sendMessage(msg);
            }
        }
    }


    private static class ServiceLogThread extends Thread {
        private Handler handler = null;

        ServiceLogThread() {
            super("ServiceLogThread");
        }

        @Override
        public void run() {
            // Prepares a looper for this thread so the Handler created next binds to it;
            // Looper.loop then blocks here processing messages.
            Looper.prepare();
            handler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    switch (msg.what) {
                        case -1:
                            LogMgr.e("kwtest", "[" + currentThread().getName() + "] exit");
                            // Message -1 only cancels queued checks; the thread keeps looping.
                            removeMessages(3);
                            break;
                        case 1:
                            LogMgr.e("kwtest", "[" + currentThread().getName() + "] send log");
                            TsBaseLog log = (TsBaseLog) msg.obj;
                            // A log that is not sent, whether because the device is offline or the
                            // post failed, is written to disk for a later check.
                            boolean isSend = false;
                            if (NetworkStateUtil.isConnected()) {
                                isSend = ServiceLogSender.sendLog(log);
                            }

                            LogMgr.e("kwtest", "isSend: " + isSend);
                            if (!isSend) {
                                OfflineLogMgr.saveLog(log);
                            }
                            break;
                        case 2:
                            LogMgr.e("kwtest", "[" + currentThread().getName() + "] send offline log");
                            List<OfflineLog> logList = (List<OfflineLog>) msg.obj;
                            if (logList == null) {
                                break;
                            }
                            // Each stored log is deleted only after a successful send; failures
                            // stay on disk for the next check.
                            for (OfflineLog offlineLog : logList) {
                                boolean isOffSend = false;
                                if (NetworkStateUtil.isConnected()) {
                                    isOffSend = ServiceLogSender.sendLog(offlineLog);
                                }
                                LogMgr.e("kwtest", "isOfflineSend: " + isOffSend);
                                if (isOffSend) {
                                    OfflineLogMgr.deleteLog(offlineLog);
                                }
                            }
                            break;
                        case 3:
                            LogMgr.e("kwtest", "[" + currentThread().getName() + "] check");
                            // This check re-arms itself after 600000 ms (ten minutes) whether or
                            // not it sent anything.
                            if (NetworkStateUtil.isConnected()) {
                                sendOfflineLogs();
                            }
                            // check again in ten minutes
                            handler.sendEmptyMessageDelayed(3, 600000L);
                            break;
                        case 4:
                            LogMgr.e("kwtest", "[" + currentThread().getName() + "] clean");
                            OfflineLogMgr.deleteExpiredLogs();
                            break;
                    }
                }
            };
            LogMgr.e("ServiceLog", "[" + currentThread().getName() + "] run");
            // The first check and a single expired-file cleanup are queued before the loop starts;
            // nothing else here posts the cleanup message.
            handler.sendEmptyMessage(3);
            handler.sendEmptyMessage(4);
            Looper.loop();
        }
    }

}
