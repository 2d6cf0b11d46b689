/*
 * Queues ad report requests on one background HandlerThread and sends each one as an HTTP GET. A
 * request that cannot be sent is written to a cache directory, one file per request. start() must
 * run first: it creates the handler, queues a cached-log send and an expired-file sweep, and
 * registers an observer that queues another cached-log send when the app is connected. addLog()
 * only posts a message. ServiceLogHandler does all sending, file writing, reading and deleting on
 * that one thread, so these run one at a time in queue order. A cached file stays until a resend
 * succeeds or isExpired rejects it.
 */
package cn.zenrevik.tingshucar.ad;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.ext.AppObserver;
import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwFileUtils;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AdserviceLogMgr {


    /**
     * Directory for unsent logs. Each file name is appended to this string and is the write time
     * in milliseconds, an underscore, then the hash of the stored text.
     */
    private static final String cacheDir = DirUtils.getDirPath(21);


    private static AppObserver appObserver;

    /**
     * Null until start() runs. While it is null, addLog() returns false. Once it is set, any later
     * start() call returns at once.
     */
    private static ServiceLogHandler handler;

    public static void start() {
        if (handler != null)
            return;
        // This thread's looper drives ServiceLogHandler, so network and file work stays off the
        // caller's thread.
        HandlerThread serviceLogThread = new HandlerThread("adCgiReportThread");
        serviceLogThread.start();
        handler = new ServiceLogHandler(serviceLogThread.getLooper());

        //发送日志缓存发送器:cache file logsender message
        handler.sendEmptyMessage(LogSenderMessage.MSG_START);

        //清除过期缓存文件:clear expired cache file
        handler.sendEmptyMessage(LogSenderMessage.MSG_CLEAR_EXPIRED_LOG);

        appObserver = new AppObserver() {
            @Override
            public void onAppStateChanged(boolean connected, boolean wifiConnected) {
                // 网络连上时，启动缓存文件发送
                if (connected) {
                    if (handler != null) {
                        handler.sendEmptyMessage(LogSenderMessage.MSG_START);
                    }
                }
            }
        };
        // Every network change that leaves the app connected queues another MSG_START.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_APP, appObserver);
    }


    /**
     * Returns true once the request is queued, not when it is delivered. An empty url, or a call
     * before start(), queues nothing and returns false. The bean gets an empty name because no
     * cache file exists for it yet.
     */
    public static boolean addLog(String url, String params) {
        if (handler != null && !TextUtils.isEmpty(url)) {
            Message message = handler.obtainMessage();
            message.what = LogSenderMessage.MSG_SEND;
            message.obj = new AdLogBean("", url, params);
            handler.sendMessage(message);
            return true;
        }
        return false;
    }


    /**
     * Deletes the cache file named by the bean. Only beans built by readLogs carry a file name.
     */
    private static boolean deleteLogFile(AdLogBean logBean) {
        //delete log from cache dir
        return KwFileUtils.deleteRecursively(cacheDir + logBean.name);
    }


    /**
     * Listing goes through this filter, so expired files are never resent.
     */
    private static FileFilter validFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return !isExpired(pathname); //返回未过期
        }
    };
    /**
     * clearExpiredLogs lists files through this filter, so anything isExpired rejects is deleted,
     * including directories and badly named files.
     */
    private static FileFilter expiredFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return isExpired(pathname); //返回过期
        }
    };


    //判断缓存日志文件是否过期,日志有效期设为1周
    private static boolean isExpired(File file) {
        // Anything that is not a regular file counts as expired, so the sweep removes it.
        if (file == null || !file.isFile()) {
            return true;
        }
        String fileName = file.getName();
        if (!fileName.contains("_")) {
            return true;
        }
        // Only the part before the first underscore is read as the time. For example, a name such
        // as 1234_567 yields 1234.
        String[] splite = fileName.split("_");
        String firstItem = splite[0];
        if (!TextUtils.isDigitsOnly(firstItem)) {
            return true;
        }
        long fileTime = Long.parseLong(firstItem);
        long now = System.currentTimeMillis();
        // saveLog cannot write a time later than the current clock, so a file dated in the future
        // is treated as expired.
        if (fileTime > now) {
            return true;
        }
        Date today = new Date(now);
        // Worked case: a file written at 15:00 on day 1 gives 15:00 on day 8. The next line cuts
        // that to the midnight that starts day 8, so the file expires a little under seven days
        // after writing. The offset 7*24*60*60*1000 is 604,800,000, which fits in an int.
        Date fileDate = new Date(fileTime + 7 * 24 * 60 * 60 * 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fileDate);
        fileDate = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).getTime();
        // The file is expired once today is at or after that midnight.
        return !today.before(fileDate);
    }

    /**
     * Sends one synchronous GET with a 3000 ms timeout and returns only the session's success
     * flag. Params are joined as a query string: url a?x=1 with params y=2 becomes a?x=1&y=2, and
     * url a becomes a?y=2.
     */
    private static boolean sendLog(String url, String params) {
        final HttpSession httpSession = new HttpSession();
        httpSession.setTimeout(3000);
        if (params != null && params.length() > 0) {
            url += url.contains("?") ? "&" + params : "?" + params;
            LogMgr.e("adLog_logSender", "adLog->" + url);
        }
        HttpResult result = httpSession.get(url);
        return result.isSuccess();
    }

    /**
     * Runs on the handler thread for MSG_START. It reads every unexpired file and posts them as
     * one MSG_SEND_CACHED list, or posts nothing when no file could be read.
     */
    private static void sendCachedLogs() {
        if (!hasCachedLogs()) return;
        if (handler != null) {
            List<AdLogBean> cachedLogList = readLogs();
            if (cachedLogList != null) {
                Message message = handler.obtainMessage();
                message.what = LogSenderMessage.MSG_SEND_CACHED;
                message.obj = cachedLogList;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Called when a fresh log could not be sent. Write errors are swallowed, so a log that fails
     * to write here is lost.
     */
    private static void saveLog(String url, String params) {
        //这里将要发送的请求参数以"URL\nParams"的形式存储
        //Request Params were saved with the format "URL\nParams"
        String logString = url;
        if (!TextUtils.isEmpty(params))
            logString += "\n" + params;

        // isExpired parses this millisecond prefix, so the name format must change together with
        // that method.
        String fileName = cacheDir + System.currentTimeMillis() + "_" + logString.hashCode();
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(fileName));
            os.write(logString.getBytes());
        } catch (Exception e) {
            //ignore
        } finally {
            if (os != null) try {
                os.close();
            } catch (Exception e) {//ignore
            }
        }
    }

    /**
     * Pre-check that lets sendCachedLogs skip reading when the directory is missing, empty or
     * holds only expired files.
     */
    private static boolean hasCachedLogs() {
        File fileDir = new File(cacheDir);
        File[] logFiles = fileDir.listFiles(validFileFilter);
        return logFiles != null && logFiles.length > 0;
    }

    //读取缓存的日志文件
    private static List<AdLogBean> readLogs() {
        List<File> fileList = listLogFiles();
        BufferedInputStream is = null;
        List<AdLogBean> logList = new ArrayList<>();
        for (File file : fileList) {
            try {
                is = new BufferedInputStream(new FileInputStream(file));
                // Each file is read whole into memory in 256-byte chunks.
                byte[] buffer = new byte[256];
                //读取缓存日志文件
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while (true) {
                    int len = is.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    bos.write(buffer, 0, len);
                }
                String content = bos.toString();

                //解析保存的日志参数
                String[] params = content.split("\n");
                StringBuilder logBuilder = new StringBuilder();
                String postContent = "";
                // split drops trailing empty strings, so a url-only file gives one element and the
                // whole text becomes the url with empty params.
                if (params.length == 1) {
                    //如果日志只存了一行,则没有附加参数
                    logBuilder.append(content);
                } else if (params.length > 1) {
                    // With several lines, all but the last are joined with no separator to form
                    // the url, and the last line becomes params. This rebuilds what saveLog stored
                    // as long as neither the url nor the params contain a newline.
                    for (int i = 0; i < params.length - 1; i++) {
                        logBuilder.append(params[i]);
                    }
                    postContent = params[params.length - 1];
                }
                // The file name is kept so that a successful resend deletes exactly this file.
                logList.add(new AdLogBean(file.getName(), logBuilder.toString(), postContent));

            } catch (Exception e) {
                //ignore
            } finally {
                if (is != null) try {
                    is.close();
                } catch (Exception e) {//ignore
                }
            }
        }
        // Returns null rather than an empty list, and sendCachedLogs treats null as nothing to
        // send.
        if (logList.size() > 0) {
            return logList;
        }
        return null;
    }

    private static List<File> listLogFiles() {
        File dir = new File(cacheDir);
        File[] files = dir.listFiles(validFileFilter);
        // A missing or unreadable directory yields an empty list.
        return files == null ? new ArrayList<File>() : Arrays.asList(files);
    }

    //清除过期缓存文件
    private static boolean clearExpiredLogs() {
        File dir = new File(cacheDir);
        File[] files = dir.listFiles(expiredFileFilter);
        if (files != null) {
            for (File child : files) {
                KwFileUtils.deleteRecursively(child.getAbsolutePath());
            }
            // Returns true whenever listing worked, even if nothing was deleted. The handler
            // ignores the result.
            return true;
        }
        return false;
    }



    /**
     * One report: the cache file name (empty for fresh logs), the url, and the query params.
     */
    static class AdLogBean {
        String name;
        String url;
        String params;

        public AdLogBean(String name, String url, String params) {
            this.name = name;
            this.url = url;
            this.params = params;
        }
    }

    /**
     * Values for Message.what that ServiceLogHandler dispatches on.
     */
    static class LogSenderMessage {
        /**
         * 停止
         */
        final static int MSG_STOP = -1;
        /**
         * 发送
         */
        final static int MSG_SEND = 1;
        /**
         * 发送缓存文件
         */
        final static int MSG_SEND_CACHED = 2;
        /**
         * 启动
         */
        final static int MSG_START = 3;
        /**
         * 清除过期文件
         */
        final static int MSG_CLEAR_EXPIRED_LOG = 4;

    }

    private static class ServiceLogHandler extends Handler {
        /**
         * With no looper argument, Handler binds to the looper of the calling thread.
         */
        public ServiceLogHandler() {
            super();
        }

        public ServiceLogHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LogSenderMessage.MSG_STOP:
                    // Cancels pending MSG_START messages, including the delayed retries queued
                    // while offline.
                    removeMessages(LogSenderMessage.MSG_START);
                    break;
                case LogSenderMessage.MSG_START: //无网络时十分钟后重试
                {
                    if (NetworkStateUtil.isConnected()) {
                        sendCachedLogs();
                    } else {
                        // The delayed retry keeps re-queuing itself until the network is up. The
                        // AppObserver in start() can queue an earlier MSG_START.
                        sendEmptyMessageDelayed(LogSenderMessage.MSG_START, 10 * 60 * 1000);
                    }
                    break;
                }
                case LogSenderMessage.MSG_SEND: {
                    AdLogBean logBean = (AdLogBean) msg.obj;
                    boolean sendSuccess = false;
                    // A fresh log goes to the cache whenever it was not sent, including when the
                    // device is offline.
                    if (NetworkStateUtil.isConnected()) //若有网络
                        sendSuccess = sendLog(logBean.url, logBean.params);//发送失败则存到缓存文件
                    if (!sendSuccess)
                        saveLog(logBean.url, logBean.params);
                    break;
                }
                case LogSenderMessage.MSG_SEND_CACHED: {
                    List<AdLogBean> logList = null;
                    try {
                        logList = (List<AdLogBean>) msg.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (logList == null)
                        break;
                    // The network is checked for each entry, so if it drops partway through the
                    // list, the remaining files stay cached for the next MSG_START.
                    for (AdLogBean logBean : logList) {
                        boolean sendSuccess = false;
                        if (NetworkStateUtil.isConnected()) //若有网络
                            sendSuccess = sendLog(logBean.url, logBean.params);//发送失败则什么都不做，保留在缓存文件
                        if (sendSuccess)//如果上报成功则删除本地日志文件
                            deleteLogFile(logBean);
                    }
                    break;
                }
                case LogSenderMessage.MSG_CLEAR_EXPIRED_LOG: {
                    //clear expired cache.
                    clearExpiredLogs();
                }
                break;
            }
        }
    }

}
