package com.zenrevik.tskit.core.play.download;

import android.os.Handler;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.play.download.strategies.IStrategy;
import com.zenrevik.tskit.core.play.download.strategies.StrategyCreator;
import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.service.DownloadDelegate;
import com.zenrevik.tskit.utils.KwFileUtils;
import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.utils.StringUtil;
import com.zenrevik.tskit.utils.UrlManagerUtils;
import com.zenrevik.tskit.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One chapter download of DownloadMgr, run on the download thread. The strategy of its type names
 * the files: data is written to tempPath, resumed from the bytes already there, and moved to the
 * strategy's local path when complete.
 */
public class DownloadTask extends MessageManager.Runner {
    public int id;
    public DownloadProxy.DownType type;
    public BookBean book;
    public ChapterBean chapter;
    public String url;
    public String format;
    public String tempPath;
    public String savePath;
    IStrategy strategy;
    DownloadDelegate delegate;
    Handler handler;
    /**
     * Set by DownloadMgr.cancelTask; the read loop stops and no further callback is sent.
     */
    volatile boolean canceled;

    /**
     * A chapter task; its type picks the strategy.
     */
    public DownloadTask(BookBean book, ChapterBean chapter, DownloadProxy.DownType type) {
        this.book = book;
        this.chapter = chapter;
        this.type = type;
        this.strategy = StrategyCreator.createStrategy(type);
    }

    /**
     * The playable URL of a chapter, or null when it cannot be found. A resPath is used as is
     * when it is a full URL and as a resource of the book otherwise, and its extension gives the
     * format. Without one, the anti-steal service answers CRLF lines "url=" and "format=".
     */
    public String resolveUrl() {
        String resPath = chapter.mResPath;
        if (!StringUtil.isEmpty(resPath)) {
            int pos = resPath.lastIndexOf('.');
            format = pos >= 0 ? resPath.substring(pos + 1) : "aac";
            url = resPath.startsWith("http") ? resPath : UrlManagerUtils.buildResUrl(book.mBookId, resPath);
            return url;
        }
        HttpSession session = new HttpSession();
        session.setTimeout(10 * 1000);
        HttpResult result = session.get(strategy.getDownloadUrl(this, null));
        if (result == null || !result.isSuccess() || StringUtil.isEmpty(result.getBodyText())) {
            return null;
        }
        for (String line : result.getBodyText().split("\r\n")) {
            if (line.startsWith("url=")) {
                url = line.substring(4);
            } else if (line.startsWith("format=")) {
                format = line.substring(7);
            }
        }
        return url;
    }

    @Override
    public void call() {
        if (canceled) {
            return;
        }
        if (!NetworkStateUtil.isConnected()) {
            finish(DownloadDelegate.ErrorCode.NO_NETWORK, null);
            return;
        }
        if (StringUtil.isEmpty(resolveUrl())) {
            finish(DownloadDelegate.ErrorCode.URL_ERROR, null);
            return;
        }
        tempPath = strategy.getCachePath(this);
        if (strategy.isCached(this)) {
            int length = (int) KwFileUtils.getLengthOrZero(tempPath);
            started(length, length, DownloadDelegate.DataSrc.LOCAL);
            complete();
            return;
        }
        download();
    }

    private void download() {
        long start = KwFileUtils.getLengthOrZero(tempPath);
        HttpURLConnection conn = null;
        InputStream input = null;
        RandomAccessFile output = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection(HttpSession.getProxy());
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = conn.getResponseCode();
            // 200 sends the whole file again, 206 the rest from start.
            if (code == HttpURLConnection.HTTP_OK) {
                start = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                finish(DownloadDelegate.ErrorCode.NET_ERROR, null);
                return;
            }
            int total = conn.getContentLength() < 0 ? 0 : (int) start + conn.getContentLength();
            if (total > 0) {
                DownCacheMgr.setTotalLength(tempPath, total);
            }
            started(total, (int) start, DownloadDelegate.DataSrc.NET);

            output = new RandomAccessFile(tempPath, "rw");
            output.setLength(start);
            output.seek(start);
            input = conn.getInputStream();
            byte[] buffer = new byte[32 * 1024];
            long downloaded = start;
            int lastPercent = -1;
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (canceled) {
                    return;
                }
                output.write(buffer, 0, read);
                downloaded += read;
                int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progress(total, (int) downloaded, percent);
                }
            }
            // A length the server did not send is known once the stream ends.
            if (total <= 0) {
                DownCacheMgr.setTotalLength(tempPath, (int) downloaded);
            } else if (downloaded != total) {
                finish(DownloadDelegate.ErrorCode.NET_ERROR, null);
                return;
            }
        } catch (IOException e) {
            finish(canceled ? null : DownloadDelegate.ErrorCode.IO_ERROR, null);
            return;
        } finally {
            Utils.closeQuietly(input);
            Utils.closeQuietly(output);
            if (conn != null) {
                conn.disconnect();
            }
        }
        complete();
    }

    /**
     * Moves the complete temp file to the local path and reports it.
     */
    private void complete() {
        String localPath = strategy.getLocalPath(this);
        if (!localPath.equals(tempPath)) {
            DownCacheMgr.finishFile(tempPath, localPath);
        }
        finish(DownloadDelegate.ErrorCode.SUCCESS, localPath);
    }

    private void started(final int fileSize, final int downedSize, final DownloadDelegate.DataSrc dataSrc) {
        post(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onDownloadStarted(id, url, tempPath, fileSize, downedSize, downedSize, dataSrc);
            }
        });
    }

    private void progress(final int fileSize, final int downedSize, final float percent) {
        post(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onDownloadProgress(id, fileSize, downedSize, percent);
            }
        });
    }

    /**
     * A null code (the task was cancelled) only removes the task.
     */
    private void finish(final DownloadDelegate.ErrorCode errorCode, final String srcPath) {
        DownloadMgr.removeTask(id);
        if (errorCode == null || canceled) {
            return;
        }
        post(new MessageManager.Runner() {
            @Override
            public void call() {
                delegate.onDownloadFinished(id, errorCode, srcPath);
            }
        });
    }

    /**
     * Callbacks run on the task's handler, or here when it has none. A task without a delegate
     * reports nothing.
     */
    private void post(MessageManager.Runner runner) {
        if (delegate == null || canceled) {
            return;
        }
        if (handler != null) {
            MessageManager.getInstance().asyncRun(handler, runner);
        } else {
            runner.call();
        }
    }
}
