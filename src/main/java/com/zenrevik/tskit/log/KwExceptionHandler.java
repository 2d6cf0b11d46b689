/*
 * Writes crash and offline reports to log files and uploads stored files to a server, deleting
 * each file once its upload succeeds. saveLog builds a header of app and device facts, the given
 * content and any queued additional-info strings in one shared static buffer, writes that to a
 * file and then clears the buffer. saveLog is synchronized because the buffer and the stack are
 * shared. Constructing the handler starts a first upload pass and registers an app observer for
 * later passes. uploadPendingLogs guards passes with two volatile flags. uncaughtException saves a
 * crash log only when the app is not in the background, notifies app observers and then kills the
 * process.
 */
package com.zenrevik.tskit.log;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.ext.AppObserver;
import com.zenrevik.tskit.core.observers.IAppObserver;
import com.zenrevik.tskit.global.DeviceInfo;
import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.IOUtils;
import com.zenrevik.tskit.utils.KwDate;
import com.zenrevik.tskit.utils.KwFileUtils;
import com.zenrevik.tskit.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Stack;

public final class KwExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Used as a plain string prefix: saveLog concatenates it with the file name without adding a
     * separator.
     */
    private static final String logDir = DirUtils.getDirPath(8);
    /**
     * Filled outside this class and drained by each saveLog call, so queued strings end up in the
     * next saved log, whatever its kind.
     */
    private static Stack<String> additionalInfo = new Stack<String>();
    public static boolean lockScreenVisible = false;
    /**
     * Reused scratch buffer. saveLog empties it in a finally block so that one report's text never
     * carries into the next.
     */
    private static StringBuilder logBuffer = new StringBuilder(2048);
    public static boolean sendEnabled = false;
    public static boolean inCrashHandler = false;
    /**
     * Set when the first upload pass starts and never cleared in this class, so after that only
     * forced calls can start a pass.
     */
    private static volatile boolean uploadRequested = false;
    /**
     * True while a background upload pass is running. The job clears it when it ends, even after a
     * failure.
     */
    private static volatile boolean uploadRunning = false;
    
    public KwExceptionHandler() {
        super();
        // Installed once per process start: the logs that earlier runs left are uploaded now, and
        // again when the app is told it is back (e.g. the network returns).
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                KwExceptionHandler.uploadPendingLogs(false);
            }
        });
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_APP, new AppObserver() {
            // Starts a forced offline-log upload whenever the connected flag is true.
            @Override
            public void onAppStateChanged(final boolean connected, final boolean wifiConnected) {
                if (connected) {
                    KwExceptionHandler.uploadPendingLogs(true);
                }
            }
        });
    }
    
    /**
     * When isCrash is true this writes a crash log into logDir. Otherwise it writes an offline log
     * into dir 12. A non-empty fileName is used as the exact file name. uploadOfflineLogs only picks
     * up names ending in "_ofl.txt", so an offline log saved under another name is never uploaded.
     */
    public static synchronized void saveLog(final String content, final String fileName, final boolean isCrash) {
        final KwDate kwDate = new KwDate();
        String filePath = null;
        if (isCrash) {
            if (TextUtils.isEmpty(fileName)) {
                // The timestamp is followed directly by "crash.log" with no separator, so the name
                // ends in "crash.log", which is the suffix that uploadOfflineLogs lists.
                filePath = kwDate.formatWithPattern("yyyy-MM-dd_HH-mm-ss") + "crash.log";
            }
            else {
                filePath = fileName;
            }
            filePath = KwExceptionHandler.logDir + filePath;
        }
        else {
            if (TextUtils.isEmpty(fileName)) {
                filePath = kwDate.formatWithPattern("yyyy-MM-dd_HH-mm-ss") + "_ofl.txt";
            }
            else {
                filePath = fileName;
            }
            // Offline logs go to DirUtils directory 12, which is the directory uploadOfflineLogs
            // scans for "_ofl.txt".
            filePath = DirUtils.getDirPath(12) + filePath;
        }
        // In debuggable builds the content is also echoed through LogMgr.logError, which prints
        // only while LogMgr is enabled.
        if (App.debuggable) {
            LogMgr.logError("KwExceptionHandler", content);
        }
        // If a device lookup throws, the header stops at that point. The file is still written
        // with whatever text was appended.
        try {
            KwExceptionHandler.logBuffer.append("TIME:").append(kwDate.formatDateTime());
            KwExceptionHandler.logBuffer.append("\n").append("VERSION:").append(DeviceInfo.version);
            KwExceptionHandler.logBuffer.append("\n").append("UID:").append(DeviceInfo.getAppUid());
            // Whole seconds since App.startTime, for example 125400 ms gives 125.
            KwExceptionHandler.logBuffer.append("\n").append("RUN_TIME(s):").append((System.currentTimeMillis() - App.startTime) / 1000L);
            KwExceptionHandler.logBuffer.append("\n").append("COVER_INSTALL:").append(DeviceInfo.versionChanged);
            KwExceptionHandler.logBuffer.append("\n").append("MODEL:").append(Build.MODEL);
            KwExceptionHandler.logBuffer.append("\n").append("PRODUCT:").append(Build.PRODUCT);
            KwExceptionHandler.logBuffer.append("\n").append("SDK:").append(Build.VERSION.SDK);
            KwExceptionHandler.logBuffer.append("\n").append("CPU:").append(Build.CPU_ABI);
            KwExceptionHandler.logBuffer.append("\n").append("IP:").append(DeviceInfo.clientIp);
            KwExceptionHandler.logBuffer.append("\n").append("LOCKSCREEN_VISIBLE:").append(KwExceptionHandler.lockScreenVisible);
            KwExceptionHandler.logBuffer.append("\n").append("MAX_MEM:").append(Runtime.getRuntime().maxMemory());
            if (isCrash) {
                KwExceptionHandler.logBuffer.append("\n").append("EXCEPTION:");
            }
            else {
                KwExceptionHandler.logBuffer.append("\n").append("OFFLINE_LOG:");
            }
            KwExceptionHandler.logBuffer.append("\n").append(content);
        }
        catch (Throwable ignored) {}
        int infoCount = 0;
        // Pops until the stack is empty, so the newest entry comes first. After pushes of "A" then
        // "B", "ADDITIONALINFO 1:" holds B and "ADDITIONALINFO 2:" holds A. The stack is emptied
        // even if the file write later fails.
        while (!KwExceptionHandler.additionalInfo.isEmpty()) {
            try {
                KwExceptionHandler.logBuffer.append("\n").append("ADDITIONALINFO ").append(++infoCount).append(":");
                KwExceptionHandler.logBuffer.append("\n").append(KwExceptionHandler.additionalInfo.pop());
            }
            catch (Throwable ignored) {}
        }
        KwExceptionHandler.logBuffer.append("\n");
        try {
            // FileOutputStream replaces an existing file of the same name. uncaughtException
            // always passes "crash.log", so a new crash overwrites an earlier crash file that has
            // not been uploaded yet.
            final FileOutputStream os = new FileOutputStream(new File(filePath));
            try {
                IOUtils.writeString(os, KwExceptionHandler.logBuffer.toString());
            }
            finally {
                // Closed in finally so the stream is released even when the write throws. The
                // exception is then swallowed below, and the caller never learns that the file is
                // missing.
                os.close();
            }
            if (App.debuggable) {
                LogMgr.logError("KwExceptionHandler", "崩溃日志在：" + filePath);
            }
            KwExceptionHandler.logBuffer.delete(0, KwExceptionHandler.logBuffer.length());
        }
        catch (Throwable ignored) {}
        finally {
            KwExceptionHandler.logBuffer.delete(0, KwExceptionHandler.logBuffer.length());
        }
    }
    
    /**
     * A non-forced call does nothing once any pass has been requested. A forced call ignores that
     * flag, but it still does nothing while a pass is running.
     */
    public static void uploadPendingLogs(final boolean force) {
        if (!force && KwExceptionHandler.uploadRequested) {
            return;
        }
        if (KwExceptionHandler.uploadRunning) {
            return;
        }
        KwExceptionHandler.uploadRequested = true;
        KwExceptionHandler.uploadRunning = true;
        // The pass runs on the pool's NET queue, so the caller, such as the constructor's async
        // runner or the observer callback, returns at once.
        KwThreadPool.execute(KwThreadPool.JobType.NET, new Runnable() {
            @Override
            public void run() {
                try {
                    uploadOfflineLogs();
                }
                catch (Throwable t) {}
                // Cleared after the catch so a pass that throws does not block later uploads.
                KwExceptionHandler.uploadRunning = false;
            }
        });
    }
    
    /**
     * Returns false when the file cannot be read. Otherwise it posts the raw file bytes, with
     * device id, version, test tag, package name and signature in the query string. It tries a
     * second time with a new session before giving up.
     */
    private static boolean uploadLogFile(final File file) {
        final byte[] fileBytes = IOUtils.readFileBytes(file);
        if (fileBytes == null) {
            return false;
        }
        final String deviceId = DeviceInfo.getDeviceId();
        final String version = DeviceInfo.version;
        final String testTag = DeviceInfo.testTag;
        final String packageName = DeviceInfo.getPackageName();
        final String signature = DeviceInfo.getSignature();
        HttpResult httpResult = new HttpSession().post("http://203.0.113.10:808/uparcrash.lct?user=" + deviceId + "&version=" + version + "&src=" + testTag + "&packageName=" + packageName + "&packageSign=" + signature, fileBytes);
        // A response counts as accepted only if the request succeeded, a body came back and the
        // body text begins with "ok".
        if (httpResult.success && httpResult.data != null && new String(httpResult.data).startsWith("ok")) {
            return true;
        }
        // one retry with a fresh session
        httpResult = new HttpSession().post("http://203.0.113.10:808/uparcrash.lct?user=" + deviceId + "&version=" + version + "&src=" + testTag + "&packageName=" + packageName + "&packageSign=" + signature, fileBytes);
        return httpResult.success && httpResult.data != null && new String(httpResult.data).startsWith("ok");
    }
    
    /**
     * Uploads the crash logs in logDir and the offline logs (suffix "_ofl.txt" in dir 12). A file
     * is deleted only after its upload succeeds, so failed files stay for the next run.
     */
    private static void uploadOfflineLogs() {
        uploadLogFiles(KwFileUtils.listFilesByExtensions(logDir, new String[] { "crash.log" }));
        uploadLogFiles(KwFileUtils.listFilesByExtensions(DirUtils.getDirPath(12), new String[] { "_ofl.txt" }));
    }

    /**
     * A null listing means there is nothing to upload. Each file is tried on its own, so an
     * exception on one file does not stop the remaining files.
     */
    private static void uploadLogFiles(final File[] listFilesByExtensions) {
        if (listFilesByExtensions == null) {
            return;
        }
        for (final File file : listFilesByExtensions) {
            try {
                if (!uploadLogFile(file)) {
                    continue;
                }
                file.delete();
            }
            catch (Throwable t) {}
        }
    }
    
    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        if (!App.isBackground()) {
            try {
                // These steps share one try block with saveLog, so if the sleep is interrupted the
                // crash log is not saved.
                System.gc();
                Thread.sleep(1000L);
                saveLog(StringUtil.getStackTraceString(throwable), "crash.log", true);
            }
            catch (Throwable t) {}
            if (thread != null) {
                Log.e("KwExceptionHandler", "KwExceptionHandler#" + thread.getId() + "#" + thread.getName());
            }
            if (throwable != null) {
                throwable.printStackTrace();
            }
        }
        // Each observer call is wrapped in its own try, so one observer that throws cannot stop
        // the shutdown that follows.
        MessageManager.getInstance().notifyObservers(MessageID.OBSERVER_APP, new MessageManager.Caller<IAppObserver>() {
            @Override
            public void call() {
                try {
                    ob.onAppResume();
                }
                catch (Throwable t) {}
            }
        });
        android.os.Process.killProcess(android.os.Process.myPid());
        // Reached only if killProcess returns, and ends the VM with status 1.
        System.exit(1);
    }
}
