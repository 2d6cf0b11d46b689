package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the transfer side of the audio host (cxcnd), as the app's downloader uses it: a
 * request with a Range header ("bytes=from-to") gets 206 and that part of the file, so a paused
 * download goes on where it stopped; and when a test has slowed the audio down, the body goes out
 * in paced chunks, so a download can be watched and paused on its way.
 */
final class AudioTransfer {
    private static final int CHUNK = 2048;

    private AudioTransfer() {
    }

    /** Sends an audio reply, honouring a Range header, at most bytesPerSecond (0: at once). */
    static void send(HttpExchange ex, ContentServer.Reply r, int bytesPerSecond) throws IOException {
        byte[] body = r.body;
        int from = 0;
        int to = body.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] part = range.substring(6).split("-", -1);
            from = Integer.parseInt(part[0].trim());
            // the app asks up to the file's length, one past the last byte: served to the end
            if (part.length > 1 && !part[1].trim().isEmpty()) {
                to = Math.min(to, Integer.parseInt(part[1].trim()));
            }
        }
        int length = Math.max(0, to - from + 1);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, length);
        try {
            OutputStream out = ex.getResponseBody();
            for (int sent = 0; sent < length; sent += CHUNK) {
                int n = Math.min(CHUNK, length - sent);
                out.write(body, from + sent, n);
                out.flush();
                if (bytesPerSecond > 0) {
                    Thread.sleep(n * 1000L / bytesPerSecond);
                }
            }
            out.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away (a paused download): nothing more to send
        }
    }
}
