package com.zenrevik.tskit.http;

import android.text.TextUtils;

import com.zenrevik.tskit.concurrent.KwThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * One HTTP exchange over HttpURLConnection. get/post block the calling thread; request and
 * download run on KwThreadPool and report through IHttpNotify. The connection goes through the
 * proxy of the JVM's http.proxyHost/http.proxyPort settings when they are set.
 */
public class HttpSession {

    private long timeout = 15000L;
    private boolean followRedirects = true;

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /**
     * The proxy named by http.proxyHost/http.proxyPort (port 80 when unset), or a direct
     * connection when no proxy host is set.
     */
    public static Proxy getProxy() {
        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            return Proxy.NO_PROXY;
        }
        int port = 80;
        try {
            port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
        } catch (NumberFormatException e) {
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    public HttpResult get(String url) {
        return send(url, null);
    }

    public HttpResult post(String url, byte[] body) {
        return send(url, body == null ? new byte[0] : body);
    }

    /**
     * GETs the url and decodes the body with the given encoding; null when the request fails.
     */
    public String fetchString(String url, String encoding) {
        return get(url).decodeBody(encoding);
    }

    /**
     * Asynchronous GET: onSuccess when the server answers 2xx, onFailure otherwise.
     */
    public void request(final String url, final IHttpNotify notify) {
        KwThreadPool.execute(KwThreadPool.JobType.NET, new Runnable() {
            @Override
            public void run() {
                HttpResult result = get(url);
                if (notify == null) {
                    return;
                }
                if (result.isSuccess()) {
                    notify.onSuccess(HttpSession.this, result);
                } else {
                    notify.onFailure(HttpSession.this, result);
                }
            }
        });
    }

    /**
     * Asynchronous download into path, resuming at byte start (the file is written from that
     * offset on). Reports onResponse with the total length, onProgress per chunk, then onSuccess
     * or onFailure.
     */
    public void download(final String url, final int start, final String path, final IHttpNotify notify) {
        KwThreadPool.execute(KwThreadPool.JobType.NET, new Runnable() {
            @Override
            public void run() {
                HttpResult result = newResult(url);
                HttpURLConnection connection = null;
                InputStream input = null;
                RandomAccessFile file = null;
                try {
                    connection = open(url);
                    if (start > 0) {
                        connection.setRequestProperty("Range", "bytes=" + start + "-");
                    }
                    fillHeaders(connection, result);
                    if (!result.success) {
                        finish(result);
                        if (notify != null) {
                            notify.onFailure(HttpSession.this, result);
                        }
                        return;
                    }
                    // A server that ignores the Range header sends the whole file from byte 0.
                    int offset = result.resultCode == HttpURLConnection.HTTP_PARTIAL ? start : 0;
                    int total = (int) (offset + Math.max(result.totalBytes, 0));
                    result.totalBytes = total;
                    if (notify != null) {
                        notify.onResponse(HttpSession.this, total, result);
                    }
                    file = new RandomAccessFile(path, "rw");
                    file.setLength(offset);
                    file.seek(offset);
                    input = connection.getInputStream();
                    byte[] buf = new byte[8192];
                    int current = offset;
                    int size;
                    while ((size = input.read(buf)) != -1) {
                        file.write(buf, 0, size);
                        current += size;
                        result.receivedBytes += size;
                        if (notify != null) {
                            notify.onProgress(HttpSession.this, total, current, buf, size);
                        }
                    }
                    // A stream that ends short of the announced length is a failed download.
                    if (current < total) {
                        result.success = false;
                    }
                } catch (Exception e) {
                    result.success = false;
                    result.errorMessage = e.toString();
                } finally {
                    close(input);
                    close(file);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                finish(result);
                if (notify == null) {
                    return;
                }
                if (result.success) {
                    notify.onSuccess(HttpSession.this, result);
                } else {
                    notify.onFailure(HttpSession.this, result);
                }
            }
        });
    }

    /**
     * A null body means GET, otherwise the body is POSTed. Never returns null: a failed exchange
     * has success false and the reason in errorMessage.
     */
    private HttpResult send(String url, byte[] body) {
        HttpResult result = newResult(url);
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream output = connection.getOutputStream();
                output.write(body);
                output.close();
            }
            fillHeaders(connection, result);
            InputStream input = result.success ? connection.getInputStream() : connection.getErrorStream();
            if (input != null) {
                result.data = readAll(input);
                result.receivedBytes = result.data.length;
            }
        } catch (Exception e) {
            result.success = false;
            result.errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        finish(result);
        return result;
    }

    private HttpResult newResult(String url) {
        HttpResult result = new HttpResult();
        result.url = url;
        try {
            result.host = new URL(url).getHost();
        } catch (Exception e) {
        }
        return result;
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(getProxy());
        connection.setConnectTimeout((int) timeout);
        connection.setReadTimeout((int) timeout);
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Sends the request if it is not sent yet and copies status and headers into result; any 2xx
     * status counts as success.
     */
    private void fillHeaders(HttpURLConnection connection, HttpResult result) throws IOException {
        result.resultCode = connection.getResponseCode();
        result.success = result.resultCode >= 200 && result.resultCode < 300;
        result.totalBytes = connection.getContentLength();
        String contentType = connection.getContentType();
        result.contentType = contentType == null ? "" : contentType;
        String etag = connection.getHeaderField("ETag");
        result.etag = etag == null ? "" : etag;
        String location = connection.getHeaderField("Location");
        if (location != null) {
            result.redirectUrl = location;
        } else if (!connection.getURL().toString().equals(result.url)) {
            result.redirectUrl = connection.getURL().toString();
        }
        if (!result.success) {
            result.errorMessage = "http status " + result.resultCode;
        }
    }

    private static void finish(HttpResult result) {
        result.lastTime = System.currentTimeMillis();
        result.duration = result.lastTime - result.startTime;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int size;
            while ((size = input.read(buf)) != -1) {
                output.write(buf, 0, size);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
