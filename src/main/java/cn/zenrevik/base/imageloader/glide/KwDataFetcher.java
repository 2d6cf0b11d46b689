/*
 * Fetches image bytes over HTTP or HTTPS for Glide. KwModelLoader creates one fetcher per
 * GlideUrl, and Glide then calls loadData. loadData opens an HttpURLConnection with 15-second
 * timeouts, installs a custom SSL socket factory on HTTPS connections, connects, and passes the
 * response stream to the callback only for 200, 201 or 206. A failure while opening or while
 * connecting is reported through notifyLoadFailed. The stream and connection stay in fields so
 * cleanup can close and disconnect them afterwards.
 */
package cn.zenrevik.base.imageloader.glide;

import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.zenrevik.tskit.http.KwSSLSocketFactory;
import com.zenrevik.tskit.log.LogMgr;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class KwDataFetcher implements DataFetcher<InputStream> {

    private static final String TAG = KwDataFetcher.class.getSimpleName();

    /**
     * Connect and read timeout in milliseconds, as HttpSession's default.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * 是否取消获取图片
     */
    private volatile boolean cancelled = false;

    private GlideUrl url;
    /**
     * Set only when the response code is accepted in loadData; cleanup closes it.
     */
    private InputStream stream;
    private DataCallback<? super InputStream> callback;
    private HttpURLConnection connection;

    public KwDataFetcher(GlideUrl url) {
        this.url = url;
    }

    /**
     * Passes the fetched stream to the callback unless cancelled.
     */
    private void notifyDataReady(InputStream inputStream) {
        LogMgr.e(TAG, "onDataReady: " + url);
        // Both notify helpers drop the event once cancel has run, and skip it when no callback is
        // set.
        if (!cancelled && callback != null) {
            callback.onDataReady(inputStream);
        }
    }

    /**
     * Reports a load failure to the callback unless cancelled.
     */
    private void notifyLoadFailed(Exception e) {
        LogMgr.e(TAG, "onLoadFailed: " + url + e);
        if (!cancelled && callback != null) {
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
        // Close errors are swallowed so the disconnect below still runs.
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignored) {
                // Do nothing.
            }
        }

        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
        this.callback = callback;

        if (url == null) {
            LogMgr.logInfo(TAG, "url is null 直接返回，不做任何处理");
            return;
        }
        if (callback == null) {
            LogMgr.logInfo(TAG, "callback is null 直接返回，不做任何处理");
            return;
        }

        // connected starts true and is cleared by every catch below; exception keeps the cause so
        // one failure report follows the try.
        boolean connected = true;
        Exception exception = null;
        try {
            connection = (HttpURLConnection) url.toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
        } catch (MalformedURLException murle) {
            connected = false;
            exception = murle;
            LogMgr.e(TAG, "url格式有误: " + murle);

        } catch (IOException ioex) {
            connected = false;
            exception = ioex;
            LogMgr.e(TAG, "IO异常: " + ioex);

        } catch (Throwable throwable) {
            connected = false;
            LogMgr.e(TAG, "未知错误: " + throwable);
            exception = new RuntimeException("未知错误", throwable);
        }

        if (!connected) {
            notifyLoadFailed(exception);
            return;
        }

        // For HTTPS, the factory from KwSSLSocketFactory replaces the default one; if it returns
        // null, the platform default stays and a warning is logged.
        if (connection != null && connection instanceof HttpsURLConnection) {
            SSLSocketFactory sslSocketFactory = KwSSLSocketFactory.createSslSocketFactory();
            if (sslSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            } else {
                LogMgr.logWarn(TAG, "设置SSLSocketFactory失败，null");
            }
        }
        try {
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Only 200, 201 and 206 yield a stream; a 404, for example, becomes a RuntimeException
            // with the message "http code is 404" and stream stays null.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                stream = connection.getInputStream();
            } else {

                LogMgr.e(TAG, "请求失败，请求码: " + responseCode);
                notifyLoadFailed(new RuntimeException("http code is " + responseCode));
            }

        } catch (IOException ioex) {
            LogMgr.e(TAG, "IO异常: " + ioex);
            notifyLoadFailed(ioex);
        } catch (Throwable throwable) {
            LogMgr.e(TAG, "未知错误2:" + throwable);
            notifyLoadFailed(new RuntimeException("未知错误2", throwable));
        }

        // stream is set only in the accepted-code branch, so data is delivered only when that
        // branch ran.
        if (stream != null) {
            notifyDataReady(stream);
        }
    }

    @Override
    public void cancel() {
        // Only raises the flag and does not interrupt the connection, but later notify calls are
        // suppressed; volatile makes the write visible to the loading thread.
        cancelled = true;
        LogMgr.logInfo(TAG, "cancel");
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }
}
