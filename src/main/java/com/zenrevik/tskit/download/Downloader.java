/*
 * Downloads one resource into a cache file on a background thread, then decrypts, copies, renames
 * or encrypts it into its final path. start() first looks for a finished or cached copy, then runs
 * the worker, which picks the source URL and calls downloadToFile to resume from the bytes already
 * on disk. Progress, file length, state changes and errors go to the Handler as messages whose obj
 * is a fresh copy of the shared DownloadBean. The volatile stopped flag links callers and the
 * download loop: setPaused raises it and the loop turns it into a PAUSE state. Errors pass through
 * reportError, which reruns the worker synchronously within the retry limits before marking the
 * task FAILED.
 */
package com.zenrevik.tskit.download;

import android.os.Handler;
import android.text.TextUtils;

import cn.zenrevik.p2p.FileServerJNI;
import cn.zenrevik.p2p.Sign;

import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.core.play.download.DownCacheMgr;
import com.zenrevik.tskit.http.DNSLookup;
import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwFileUtils;
import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.utils.StringUtil;
import com.zenrevik.tskit.utils.UrlManagerUtils;
import com.zenrevik.tskit.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 下载器, 一个下载器下载一个文件
 */
public class Downloader {

    /**
     * Receives each report as a message whose what is a DownloadEvent ordinal and whose obj is a
     * new DownloadBean copy; when null, reports only update bean.
     */
    private final Handler handler;

    /**
     * Format and quality passed to buildAntiStealUrl in resolveUrl; both are set in the static
     * block.
     */
    private static String defaultFormat;

    private static String defaultQuality;

    /**
     * Given to a bean whose bitrate is 0 before a resPath download.
     */
    private static int defaultBitrate;

    private static int largeBufferSize = 256 << 10;// 256 k

    private static int smallBufferSize = 32 << 10;// 32 k

    private static String emptyPath;

    /**
     * The one DownloadBean this downloader works on; the worker thread and the public setters
     * change its fields in place.
     */
    private final DownloadBean bean;

    private DownloadBean store = new DownloadBean();

    /**
     * True when no download loop should run, and true from the start, so a new downloader counts
     * as idle. It is volatile because setPaused writes it on the caller's thread while
     * downloadToFile reads it before each read on the worker thread.
     */
    private volatile boolean stopped = true;

    /**
     * Retries since the last buffer was written; downloadToFile resets it on every write, and
     * tryRetry allows at most 3.
     */
    private int retryCount = 0;

    /**
     * Retries since start(), capped at 10 for the whole download.
     */
    private int totalRetryCount = 0;

    /**
     * Size of the read buffer in downloadToFile; data is written only once this many bytes are
     * gathered or the stream ends.
     */
    private int bufferSize;

    private boolean finished = false;

    /**
     * The same Runnable serves the thread made by start() and every synchronous rerun from
     * tryRetry.
     */
    private Runnable worker = new KwRunnable();

    /**
     * Chooses the source and starts the transfer: a non-empty downloadUrl wins, then a URL built
     * from resPath, and with neither, resolveUrl asks the server for one.
     */
    private class KwRunnable implements Runnable {
        @Override
        public void run() {
            // A metered connection is refused like a missing one: the state becomes FAILED, then
            // NETWORK_DISCONNECTED goes to reportError.
            if (!NetworkStateUtil.isConnected() || NetworkStateUtil.isMetered()) {
                changeState(DownloadState.FAILED);
                reportError(DownloadError.NETWORK_DISCONNECTED);
                return;
            }

            // Stops before any network use when DirUtils.getAvailableSdcardSize reports less than
            // 15.
            if (DirUtils.getAvailableSdcardSize() < 15L) {
                reportError(DownloadError.NOT_ENOUGH_SPACE);
                return;
            }

            String tsUrl = null;

            if (!StringUtil.isEmpty(bean.resPath)) {
                if (bean.bitrate == 0) {
                    bean.bitrate = defaultBitrate;
                }
                // The format is the text after the last dot, so "x/y/ch1.mp3" gives "mp3", and it
                // is "aac" without a dot; it must be set before buildTempPath, which puts it in
                // the cache name.
                int pos = bean.resPath.lastIndexOf(".");
                if (pos < bean.resPath.length() && pos >= 0) {
                    bean.format = bean.resPath.substring(pos + 1);
                } else {
                    bean.format = "aac";
                }

                bean.cachePath = buildTempPath();
                // Clamps the resume point to the bytes really on disk: with downloadLen 500000 and
                // a 300000-byte cache file, the download resumes at 300000, and a missing file
                // gives 0.
                bean.downloadLen = Math.min(bean.downloadLen, KwFileUtils.getLengthOrZero(bean.cachePath));
                // A resPath that is already an http or https address is used as is; otherwise it
                // is joined to the book by UrlManagerUtils.buildResUrl, with bookIdCopy falling
                // back to bookId when 0.
                if (bean.resPath.startsWith("http")) {
                    tsUrl = bean.resPath;
                } else {
                    if (bean.bookIdCopy == 0) {
                        bean.bookIdCopy = bean.bookId;
                    }
                    tsUrl = UrlManagerUtils.buildResUrl(bean.bookIdCopy, bean.resPath);
                }
            }

            changeState(DownloadState.DOWNLODING);
            String aacUrl = null;
            // downloadUrl takes priority over the resPath URL; the cache path is rebuilt with the
            // current format so the name matches.
            if (!StringUtil.isEmpty(bean.downloadUrl)) {
                bean.cachePath = buildTempPath();
                bean.downloadLen = Math.min(bean.downloadLen, KwFileUtils.getLengthOrZero(bean.cachePath));
                aacUrl = bean.downloadUrl;
                downloadToFile(aacUrl, bean.cachePath);
            } else if (StringUtil.isEmpty(tsUrl)) {
                resolveUrl();
            } else {
                downloadToFile(tsUrl, bean.cachePath);
            }
        }
    }

    public Downloader(DownloadBean bean, final Handler handler) {
        this.handler = handler;
        this.bean = bean;
        // Cache-type downloads use a 32768-byte buffer, all others 65536.
        bufferSize = bean != null && bean.downloadType == DLoadType.Cache ? 32768 : 65536;
    }

    /**
     * Opens a GET connection, asking for bytes from `from` onward when totalLen is known, and
     * returns null on failure with a short reason left in httpResult.url where one is set. If
     * connect() throws, the host is looked up once through DNSLookup and the same request is
     * retried against the IP with protocol, port, path and query kept; a second failure is final.
     */
    HttpURLConnection openConnection(String url, long from, HttpResult httpResult) {
        String tempUrl = url;
        HttpURLConnection connection;
        if (!tempUrl.toUpperCase().startsWith("HTTP")) {
            tempUrl = "http://" + tempUrl;
        }
        URL tempURL = null;
        try {
            tempURL = new URL(tempUrl);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            return null;
        }

        // Built from the original host before any IP rewrite, so a retry against the resolved IP
        // still checks the certificate against the host name.
        final HostnameVerifier hostVerifier = verifierForHost(tempURL.getHost());
        boolean redirect = true;
        // One 20 s budget covers every attempt. Each connect timeout is only what is left of it;
        // each read waits at most the whole 20 s.
        long start = System.currentTimeMillis();
        while (true) {
            connection = null;
            try {
                connection = (HttpURLConnection) tempURL.openConnection(HttpSession.getProxy());
                if (connection instanceof HttpsURLConnection) {
                    HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
                    httpsConn.setHostnameVerifier(hostVerifier);
                }
                connection.setInstanceFollowRedirects(true);
            } catch (IOException e1) {
                e1.printStackTrace();
                httpResult.url = "connect error";
                return null;
            } catch (Exception e1) {
                return null;
            }

            int timeOut = 20000;
            try {
                // Identity encoding keeps the body unencoded, so byte counts line up with
                // Content-Length and Range offsets.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestMethod("GET");
                long timeLeft = timeOut - (System.currentTimeMillis() - start);
                if (timeLeft <= 0) {
                    httpResult.url = "connect timeout";
                    return null;
                }
                connection.setConnectTimeout((int) timeLeft);
                connection.setReadTimeout(timeOut);
            } catch (Exception e1) {
                return null;
            }
            try {
                // Without a known total no Range header is sent and the whole file is requested.
                if (bean.totalLen > 0) {
                    connection.setRequestProperty("Range", "bytes=" + from + "-" + bean.totalLen);
                }
                connection.connect();
                return connection;
            } catch (IOException e) {
                try {
                    if (redirect) {// 只有第一次会走这里
                        String rawHost = tempURL.getHost();
                        DNSLookup.IPInfo ip = DNSLookup.getInstance().lookup(rawHost);
                        if (ip != null && !TextUtils.isEmpty(ip.address)) {
                            StringBuilder newUrl = new StringBuilder(tempURL.getProtocol());
                            newUrl.append("://");
                            newUrl.append(ip.address);
                            int port = tempURL.getPort();
                            if (port != -1) {
                                newUrl.append(":");
                                newUrl.append(port);
                            }
                            newUrl.append(tempURL.getPath());
                            String query = tempURL.getQuery();
                            if (!TextUtils.isEmpty(query)) {
                                newUrl.append("?");
                                newUrl.append(query);
                            }
                            try {
                                tempURL = new URL(newUrl.toString());
                                // Clearing redirect limits the IP fallback to a single retry.
                                redirect = false;
                                continue;
                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    httpResult.url = e.toString();
                    return null;
                } catch (Exception e1) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }
    }

    static final HostnameVerifier allHostsVerifier = new HostnameVerifier() {
        public boolean verify(String arg0, SSLSession arg1) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
        }
    };

    /**
     * 校验证书是否属于请求的原始域名(DNS 解析后以 IP 重连时同样按原始域名校验)
     */
    private static HostnameVerifier verifierForHost(final String host) {
        return new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                // The hostname argument, which is the IP after the DNS fallback, is ignored in
                // favour of the captured host.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
            }
        };
    }

    /**
     * Opens the connection and, only on the first request while totalLen is unknown, checks the
     * reply. A status other than 200 or 201 reports NET_ERROR_404, a Content-Length of 5 or less
     * reports UNKOWN_FILE_LENGTH, and a cache or target file already of that exact length
     * completes the task; null is returned in each of these cases.
     */
    private HttpURLConnection checkConnection(String url, long start) {
        HttpURLConnection conn = null;
        HttpResult httpResult = new HttpResult();
        do {
            conn = openConnection(url, start, httpResult);
            if (conn == null) {
                reportError(DownloadError.OPEN_CONNECTION_ERROR);
                break;
            }

            // do some check
            if (bean.totalLen <= 0) {
                try {
                    // An IOException here is swallowed and the length checks below still run.
                    int responseCode = conn.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                        reportError(DownloadError.NET_ERROR_404);
                        if (conn != null) {
                            conn.disconnect();
                        }
                        conn = null;
                        break;
                    }
                } catch (IOException e) {
                }

                try {
                    bean.totalLen = conn.getContentLength();
                } catch (IllegalStateException e) {
                    conn = null;
                    break;
                }
                // Sent before the length check, so listeners see the length even when it is then
                // rejected.
                reportFileLength((int) bean.totalLen);
                if (bean.totalLen <= 5) {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    conn = null;
                    bean.totalLen = 0;
                    reportError(DownloadError.UNKOWN_FILE_LENGTH);
                    break;
                }

                // Either file having exactly the server's length counts as already downloaded;
                // changeState(COMPLETED) then finishes it through completeFile.
                boolean existCachedFile = bean.totalLen == KwFileUtils.getLengthOrZero(bean.cachePath);
                boolean existTargetFile = bean.totalLen == KwFileUtils.getLengthOrZero(bean.downloadPath);

                if (existTargetFile || existCachedFile) {
                    changeState(DownloadState.COMPLETED);
                    if (conn != null) {
                        conn.disconnect();
                    }
                    conn = null;
                    break;
                }
            }
        } while (false);
        return conn;
    }

    // onProgress
    private void reportProgress(int len) {
        // While paused, progress is neither recorded nor sent.
        if (bean.status == DownloadState.PAUSE) {
            return;
        }
        bean.downloadLen = len;
        if (bean.totalLen != 0) {
            // Percent of totalLen capped at 100, e.g. 512000 of 2048000 bytes gives 25.
            bean.progress = (int) ((bean.downloadLen * 100.0) / ((double) bean.totalLen));
            if (bean.progress > 100) {
                bean.progress = 100;
            }
        }
        // store is one reused snapshot. Each message carries its own copy.
        store.copyFrom(bean);
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(DownloadEvent.PROGRESS_REPORT.ordinal(), 0, 0, snapshot()));
    }

    /**
     * Each message gets a new DownloadBean filled by copyFrom, separate from bean and store, which
     * the worker keeps changing.
     */
    private DownloadBean snapshot() {
        DownloadBean copy = new DownloadBean();
        copy.copyFrom(bean);
        return copy;
    }

    // onError
    private void reportError(DownloadError what) {
        // Errors after a pause or completion are dropped. Otherwise the error is first offered to
        // tryRetry, which reruns the worker on this thread; only when no retry is allowed does the
        // task become FAILED with errorCode set and an ERROR message carrying the error's ordinal
        // as arg1.
        if (bean.status == DownloadState.PAUSE || bean.status == DownloadState.COMPLETED) {
            return;
        }
        if (what != DownloadError.NOT_ENOUGH_SPACE && what != DownloadError.LIMITED && tryRetry()) {
            return;
        }
        if (what != DownloadError.NETWORK_DISCONNECTED && what != DownloadError.PARAM_ERROR
                && what != DownloadError.NET_ERROR_404 && tryRetry()) {
            return;
        }
        stopped = true;
        bean.status = DownloadState.FAILED;
        bean.errorCode = what;
        store.copyFrom(bean);
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(DownloadEvent.ERROR.ordinal(), what.ordinal(), 0, snapshot()));
    }

    private void logDownloadError(DownloadError error, Exception e) {
    }

    /**
     * 状态改变
     */
    private void changeState(DownloadState newState) {
        // Any state other than PREPARING or DOWNLODING ends a running loop, even when the state is
        // unchanged and no message goes out.
        if (newState != DownloadState.PREPARING && newState != DownloadState.DOWNLODING) {
            stopped = true;
        }

        if (newState == bean.status) {
            return;
        }

        // completeFile sets status to COMPLETED itself, so on failure the old status is restored
        // first; otherwise reportError would see COMPLETED and drop FILE_NOT_FOUND.
        if (newState == DownloadState.COMPLETED) {
            DownloadState oldState = bean.status;
            if (!completeFile()) {
                bean.status = oldState;
                reportError(DownloadError.FILE_NOT_FOUND);
                return;
            }
        }

        bean.status = newState;
        store.copyFrom(bean);
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(DownloadEvent.STATE_CHANGED.ordinal(), newState.ordinal(), 0, snapshot()));
    }

    /**
     * 检查参数
     */
    private final boolean checkParams(String url, String cacheFilePath) {
        // Both url and the cache path must be non-empty; the first missing one is named in
        // bean.exception and PARAM_ERROR is reported.
        boolean valid = false;
        do {
            if (StringUtil.isEmpty(url)) {
                bean.exception = new Exception("Url is null");
                break;
            }

            if (StringUtil.isEmpty(cacheFilePath)) {
                bean.exception = new Exception("cacheFilePath is null");
                break;
            }

            valid = true;
        } while (false);
        if (!valid) {
            reportError(DownloadError.PARAM_ERROR);
        }
        return valid;
    }

    // sig 校验已去掉, 始终返回false
    private boolean verifyFile(String tempPath) {
        return false;
    }

    /**
     * No retry without a network. Otherwise a retry reruns the worker on the calling thread and
     * returns true only after that nested attempt ends; it allows at most 3 in a row since the
     * last written buffer and 10 since start().
     */
    private boolean tryRetry() {
        if (!NetworkStateUtil.isConnected()) {
            return false;
        }
        retryCount++;
        totalRetryCount++;
        if (retryCount <= 3 && totalRetryCount <= 10) {
            // stopped must be cleared first, or the rerun download loop would pause at its first
            // check.
            stopped = false;
            worker.run();
            return true;
        }
        return false;
    }

    /**
     * Encrypts the cache file into the target with FileServerJNI.Encrypt, keyed by rid, both
     * halves of sign and key. An existing target is deleted first, and the plain file is deleted
     * only when encryption succeeds.
     */
    private boolean encryptFile(String plainFilePath, String encyFilePath, Sign sign, String key) {
        // call native
        File plain = new File(plainFilePath);
        if (!plain.exists()) {
            return false;
        }
        File enc = new File(encyFilePath);
        if (enc.exists()) {
            enc.delete();
        }
        boolean result = FileServerJNI.Encrypt(plainFilePath, encyFilePath, bean.rid, sign.high, sign.low, key);
        if (result) {
            KwFileUtils.deleteRecursively(plainFilePath);
        }
        return result;
    }

    private void reportFileLength(int length) {
        // The length also travels as the message's arg1.
        bean.totalLen = length;
        store.copyFrom(bean);
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(DownloadEvent.FILELENGTH_REPORT.ordinal(), length, 0, snapshot()));
    }

    /**
     * Used when the bean has neither downloadUrl nor resPath: asks the server, with a 10 s
     * timeout, for the file address and then downloads it into the cache path.
     */
    private void resolveUrl() {
        if (bean == null) {
            reportError(DownloadError.PARAM_ERROR);
            return;
        }
        String url = UrlManagerUtils.buildAntiStealUrl(bean.rid, defaultFormat, defaultQuality);
        HttpSession session = new HttpSession();
        session.setTimeout(10 * 1000);
        HttpResult result = session.get(url);

        DownloadError errorCode;
        do {
            if (result == null || !result.isSuccess()) {
                if (result != null) {
                    StringUtil.isEmpty(result.url);
                }
                errorCode = DownloadError.URL_GET_ERROR;
                break;
            }
            String info = result.getBodyText();
            if (StringUtil.isEmpty(info)) {
                bean.exception = new Exception("防盗链解析失败");
                changeState(DownloadState.FAILED);
                errorCode = DownloadError.URL_PARSE_ERROR;
                break;
            }

            // The body is CRLF-separated key=value lines; url, format, sig and bitrate are read, a
            // later line overrides an earlier one with the same key, and a bitrate that is not an
            // integer is ignored, so "format=mp3\r\nbitrate=128" sets format mp3 and bitrate 128.
            String[] infos = info.split("\r\n");
            String filePath = null;
            for (String s : infos) {
                if (s.startsWith("url=")) {
                    filePath = s.substring(4);
                }
                if (s.startsWith("format=")) {
                    bean.format = s.substring(7);
                }
                if (s.startsWith("sig=")) {
                    bean.sig = s.substring(4);
                }
                if (s.startsWith("bitrate=")) {
                    try {
                        bean.bitrate = Integer.parseInt(s.substring(8));
                    } catch (Throwable e) {
                    }
                }
            }
            if (filePath != null) {
                // The format from the reply is already in bean, so the cache name uses it.
                bean.cachePath = buildTempPath();
                bean.downloadLen = Math.min(bean.downloadLen, KwFileUtils.getLengthOrZero(bean.cachePath));
                downloadToFile(filePath, bean.cachePath);
                return;
            } else {
                // A reply without a url line counts as a parse failure.
                bean.exception = new Exception("防盗链解析失败");
                changeState(DownloadState.FAILED);
                errorCode = DownloadError.URL_PARSE_ERROR;
                break;
            }
        } while (false);
        reportError(errorCode);
    }

    /**
     * Opens the cache file positioned where writing should continue, or returns null: after
     * completing the task when the file already holds totalLen bytes, or after reporting
     * FILE_NOT_FOUND or FILE_IO_ERROR.
     */
    private RandomAccessFile openOutputFile(String path) {
        DownloadError error;
        // This local RandomAccessFile shadows the store field.
        RandomAccessFile store = null;
        try {
            long len = Math.min(bean.downloadLen, KwFileUtils.getLengthOrZero(path));
            if (len == bean.totalLen && len != 0) {
                bean.downloadLen = bean.totalLen;
                bean.progress = 100;
                changeState(DownloadState.COMPLETED);
                return null;
            }
            // "rwd" mode writes each change of content straight to the device, so the file on disk
            // keeps pace with the bytes counted.
            store = new RandomAccessFile(new File(path), "rwd");
            // A file longer than a known total, or an unknown total, restarts from byte 0 with
            // both counters cleared, so a run before checkConnection has learned the length never
            // resumes; with totalLen 1000000 and 250000 bytes on disk, writing continues at
            // 250000.
            if ((len > bean.totalLen && bean.totalLen > 0) || bean.totalLen <= 0) {
                bean.totalLen = 0;
                bean.downloadLen = 0;
                store.seek(0);
            } else {
                store.seek(len);
            }
            error = null;
        } catch (FileNotFoundException e) {
            logDownloadError(DownloadError.FILE_NOT_FOUND, e);
            error = DownloadError.FILE_NOT_FOUND;
        } catch (IOException e) {
            Utils.closeQuietly(store);
            store = null;
            error = DownloadError.FILE_IO_ERROR;
        }
        if (error != null) {
            reportError(error);
        }
        return store;
    }

    /**
     * 字节数流写入文件
     */
    private final void downloadToFile(String url, String path) {
        // Steps run in a fixed order: parameters, output file (which may already finish the task),
        // connection from the resume offset, then the stream; each failure closes what was opened
        // and returns.
        if (!checkParams(url, path)) {
            return;
        }
        RandomAccessFile store = openOutputFile(path);
        if (store == null) {
            return;
        }
        long downloadedLen = bean.downloadLen;
        HttpURLConnection conn = checkConnection(url, downloadedLen);
        if (conn == null) {
            Utils.closeQuietly(store);
            return;
        }
        InputStream input;
        try {
            input = conn.getInputStream();
        } catch (IOException e) {
            Utils.closeQuietly(store);
            conn.disconnect();
            logDownloadError(DownloadError.GET_NETSTREAM_ERROR, e);
            reportError(DownloadError.GET_NETSTREAM_ERROR);
            return;
        }
        try {
            // A 200 answer to a ranged request carries the whole body from byte 0.
            if (downloadedLen > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                store.seek(0);
                downloadedLen = 0;
            }
            byte[] buffer = new byte[bufferSize];
            int dataLen = 0;
            // Network and the stopped flag are checked before every read, so a pause takes effect
            // within one read.
            while (true) {
                if (!NetworkStateUtil.isConnected()) {
                    bean.exception = new Exception("无网络连接");
                    reportError(DownloadError.NETWORK_DISCONNECTED);
                    break;
                }
                if (this.stopped) {
                    changeState(DownloadState.PAUSE);
                    break;
                }
                // Each read fills only the rest of the buffer: with 65536 bytes, a read of 40000
                // leaves room for at most 25536, and a second read of 25536 gives one write of
                // 65536.
                int readLength = input.read(buffer, dataLen, bufferSize - dataLen);
                dataLen += readLength == -1 ? 0 : readLength;
                if (dataLen >= bufferSize || (readLength == -1 && dataLen > 0)) {// 文件有小于bufferSize的情况
                    // Any written buffer counts as progress, so the run of consecutive retries
                    // starts over.
                    retryCount = 0;
                    store.write(buffer, 0, dataLen);
                    downloadedLen += dataLen;
                    // The last write skips the progress report; changeState(COMPLETED) below
                    // reports the end instead.
                    if (downloadedLen >= bean.totalLen) {
                        break;
                    }
                    reportProgress((int) downloadedLen);
                    dataLen = 0;
                }
                if (readLength == -1) {
                    if (downloadedLen < bean.totalLen) {
                        reportError(DownloadError.DOWNLOAD_IO_ERROR);
                    }
                    break;
                }
            }

            // A stream that ends short of totalLen is reported as an error in the loop. Completion
            // is sent only once the total is reached.
            if (downloadedLen >= bean.totalLen) {
                changeState(DownloadState.COMPLETED);
            }
            stopped = true;
        } catch (IOException e) {
            logDownloadError(DownloadError.DOWNLOAD_IO_ERROR, e);
            reportError(DownloadError.DOWNLOAD_IO_ERROR);
        } catch (Exception e) {
            reportError(DownloadError.DOWNLOAD_WEB_ERROR);
        } finally {
            Utils.closeQuietly(input);
            if (conn != null) {
                conn.disconnect();
            }
            Utils.closeQuietly(store);
        }
    }

    /**
     * Moves the finished cache file to its target path and returns false only when that fails; an
     * existing target needs nothing more. For free items (paid 0) a file that
     * FileServerJNI.isKwmPocoFile accepts is decrypted into place, deleting the cache on failure,
     * and any other file is copied; for other items an accepted file is renamed and any other file
     * is encrypted.
     */
    private boolean completeFile() {
        if (KwFileUtils.existsSafely(bean.downloadPath)) {
            return true;
        }
        bean.downloadPath = buildTargetPath();
        bean.downloadLen = bean.totalLen;
        bean.progress = 100;
        bean.status = DownloadState.COMPLETED;

        if (bean.paid == 0)// free
        {
            if (FileServerJNI.isKwmPocoFile(bean.cachePath)) {
                if (!FileServerJNI.Decrypt(bean.cachePath, bean.downloadPath)) {
                    KwFileUtils.deleteRecursively(bean.cachePath);
                    return false;
                }
            } else {
                KwFileUtils.copyFileTimed(bean.cachePath, bean.downloadPath);
                long fileLen = KwFileUtils.getFileLength(bean.downloadPath);
                // A copy that produced no bytes leaves the cache file in place and points
                // downloadPath at it.
                if (fileLen > 0) {
                    if (KwFileUtils.fileExists(bean.downloadPath)) {
                        KwFileUtils.deleteRecursively(bean.cachePath);
                    }
                } else {
                    bean.downloadPath = bean.cachePath;
                }
            }
            KwThreadPool.execute(KwThreadPool.JobType.NORMAL, new Runnable() {
                @Override
                public void run() {
                    verifyFile(bean.cachePath);
                }
            });
            return true;
        } else// vip
        {
            if (FileServerJNI.isKwmPocoFile(bean.cachePath)) {
                return KwFileUtils.renameFile(bean.cachePath, bean.downloadPath, true);
            } else {
                verifyFile(bean.cachePath);
            }

            // 加密
            String key = (bean.bitrate + bean.format).toLowerCase();
            // The key is bitrate then format, lowercased, so 48 and "AAC" give "48aac"; the sig
            // from resolveUrl becomes the Sign.
            Sign sign = parseSign(bean.sig);
            return encryptFile(bean.cachePath, bean.downloadPath, sign, key);
        }
    }

    /**
     * 创建临时文件路径
     */
    private synchronized String buildTempPath() {
        return buildFileName(bean.rid, bean.format);
    }

    /**
     * The directory comes from DirUtils.getDirPath(7) and an empty format becomes aac, so rid 1001
     * with no format gives 1001.aac.ktmp there.
     */
    public String buildFileName(long rid, String format) {
        // rid.format.ktmp
        StringBuilder sb = new StringBuilder(DirUtils.getDirPath(7));
        sb.append(rid);
        sb.append(".");
        if (StringUtil.isEmpty(format)) {
            sb.append("aac.ktmp");
        } else {
            sb.append(format);
            sb.append(".ktmp");
        }
        return sb.toString();
    }

    private synchronized String buildTargetPath() {
        return KwFileUtils.getDownloadPath(bean);
    }

    /**
     * Splits a decimal string into a Sign of its upper and lower 32 bits. The number is halved
     * digit by digit, so strings up to the unsigned 64-bit maximum are read without overflow, and
     * the last digit's parity becomes the low bit: "123" gives prefix 12, last 3, value 61, then
     * high 0 and low 61*2+1 = 123. Null, empty or non-numeric input gives new Sign().
     */
    public Sign parseSign(String sig) {
        Sign sign = null;
        if (sig != null && sig.length() > 0) {
            try {
                long last = Long.parseLong(sig.substring(sig.length() - 1));
                String sub = sig.substring(0, sig.length() - 1);
                long prefix = Long.parseLong(sub);
                long lastOne = last % 2;
                long value = prefix / 2 * 10 + prefix % 2 * 5 + last / 2;
                sign = new Sign(value >> 31, (0x7fffffffL & value) * 2 + lastOne);
            } catch (java.lang.NumberFormatException e) {
                sign = new Sign();
            }
        } else {
            sign = new Sign();
        }
        return sign;
    }

    public DownloadBean getBean() {
        return bean;
    }

    /**
     * A completed task is left alone. While running, raising stopped makes the loop call
     * changeState(PAUSE); with force false the status is already PAUSE, so that call sends
     * nothing. When idle, force sends a STATE_CHANGED message and non-force only sets the status.
     */
    public synchronized void setPaused(boolean force) {
        if (bean.status == DownloadState.COMPLETED) {
            return;
        }
        if (!stopped) {
            if (!force)
                bean.status = DownloadState.PAUSE;
            stopped = true;
        } else {
            if (force) {
                changeState(DownloadState.PAUSE);
            } else {
                bean.status = DownloadState.PAUSE;
            }
        }
    }

    public DownloadState getState() {
        if (bean == null) {
            return DownloadState.FAILED;
        }
        return bean.status;
    }

    /**
     * Only an idle, unfinished task can become WAITING; force decides whether listeners get a
     * STATE_CHANGED message.
     */
    public void setWaiting(boolean force) {
        if (bean.status == DownloadState.COMPLETED) {
            return;
        }
        if (!stopped) {
            return;
        }
        if (force) {
            changeState(DownloadState.WAITING);
        } else {
            bean.status = DownloadState.WAITING;
        }
    }

    /**
     * Returns true while a download runs, that is while stopped is false; start() relies on this
     * to refuse a second run.
     */
    public boolean isStopped() {
        return !stopped;
    }

    /**
     * 0 when there is no bean.
     */
    public Long getBeanId() {
        return bean == null ? 0L : bean.rid;
    }

    public Long getBookId(){
        return bean == null ? 0L : bean.bookId;
    }

    /**
     * Starts a download unless one is already running. A file that DownCacheMgr holds for this
     * book, rid and suffix is renamed to the target first; if the target then exists and is
     * non-empty, its length is reported and the task completes without a thread. Otherwise the
     * counters reset and a new thread named after the rid runs the worker.
     */
    public synchronized void start() {
        if (isStopped()) {
            return;
        }
        if (StringUtil.isEmpty(bean.downloadPath)) {
            bean.downloadPath = buildTargetPath();
        }
        do {
            String suffix = "aac";
            int pos = -1;
            // Same extension rule as the worker, so the DownCacheMgr lookup uses the suffix the
            // download would have.
            if (!TextUtils.isEmpty(bean.resPath) && (pos = bean.resPath.lastIndexOf(".")) < bean.resPath.length() && pos >= 0) {
                suffix = bean.resPath.substring(pos + 1);
            }
            String duplicatefile = DownCacheMgr.getCacheFilePath(bean.bookId, bean.rid, suffix);
            boolean isRenameFile = false;
            if (!TextUtils.isEmpty(duplicatefile)) {
                isRenameFile = KwFileUtils.renameFile(duplicatefile, bean.downloadPath, true);
            }
            boolean fileExist = isRenameFile;
            if (!fileExist) {
                fileExist = KwFileUtils.existsSafely(bean.downloadPath);
                if (!fileExist) {
                    break;
                }
            }
            long len = KwFileUtils.getLengthOrZero(bean.downloadPath);
            if (len == 0) {
                break;
            }
            bean.downloadLen = len;
            bean.totalLen = len;
            bean.progress = 100;
            reportFileLength((int) len);
            changeState(DownloadState.COMPLETED);
            return;
        } while (false);
        // stopped is cleared before PREPARING so the new loop does not pause at once; PREPARING
        // itself leaves the flag alone.
        stopped = false;
        retryCount = 0;
        totalRetryCount = 0;
        changeState(DownloadState.PREPARING);
        Thread t = new Thread(worker);
        t.setName("TsDownloader-" + bean.rid);
        t.start();
    }

    static {
        defaultFormat = "aac";
        defaultQuality = "48k";
        defaultBitrate = 48;
        largeBufferSize = 256 << 10;// 256 k
        smallBufferSize = 32 << 10;// 32 k
        emptyPath = "";
    }

    /**
     * Changes the status only: no message is sent and a running loop is not stopped.
     */
    public void markFailed() {
        bean.status = DownloadState.FAILED;
    }

    public void markNeedVip() {
        bean.status = DownloadState.NEEDVIP;
        changeState(DownloadState.NEEDVIP);
    }

    /**
     * Stops any running loop and reports DELET to listeners.
     */
    public void markDeleted() {
        stopped = true;
        changeState(DownloadState.DELET);
    }
}
