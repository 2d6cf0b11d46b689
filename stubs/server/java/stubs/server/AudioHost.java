package stubs.server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in for the audio side of the content server: the anti-steal/convert service (nmobi host,
 * mobi.s?q=...) that turns a chapter id into a playable URL, and the audio host (cxcnd) that serves
 * the chapter as WAV silence of the chapter's length (8-bit mono at 1000 Hz, so files stay small).
 * The q parameter is enciphered by the native key tool stand-in (stubs/native/keytool.c) with its
 * own key, which is read back here.
 */
final class AudioHost {
    /** The key of stubs/native/keytool.c. */
    private static final byte[] KEY = "stand-in-keytool".getBytes(StandardCharsets.US_ASCII);
    static final int SAMPLE_RATE = 1000;

    private AudioHost() {
    }

    /** The reply for an nmobi or cxcnd request, or null when it is neither. */
    static ContentServer.Reply route(String host, String path, Map<String, String> q, Map<Long, JsonObject> books) {
        if (host.startsWith("nmobi.") && path.endsWith("/mobi.s")) {
            Map<String, String> p = ContentServer.parseQuery(decipher(q.getOrDefault("q", "")));
            if (!"convert_url2_check".equals(p.get("type"))) {
                return null;
            }
            long rid = parseLong(p.get("rid"));
            StringBuilder s = new StringBuilder();
            if (seconds(rid, books) > 0) {
                s.append("format=wav\r\n");
                s.append("bitrate=").append(SAMPLE_RATE * 8 / 1000).append("\r\n");
                s.append("url=http://cxcnd.audioapp.example/tingshu/audio/").append(rid).append(".wav\r\n");
                s.append("sig=").append(Long.toHexString(rid * 31 + 17)).append("\r\n");
            } else {
                s.append("res=fail\r\n");
            }
            return new ContentServer.Reply("text/plain", s.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (host.startsWith("cxcnd.") && path.startsWith("/tingshu/audio/") && path.endsWith(".wav")) {
            long rid = parseLong(path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
            int seconds = seconds(rid, books);
            return seconds > 0 ? new ContentServer.Reply("audio/wav", wav(seconds)) : null;
        }
        return null;
    }

    /** A chapter's length in seconds, or 0 when the catalogue has no such chapter. */
    private static int seconds(long rid, Map<Long, JsonObject> books) {
        JsonObject b = books.get(rid / 1000);
        if (b == null || rid % 1000 < 1 || rid % 1000 > b.get("chapters").getAsInt()) {
            return 0;
        }
        return b.get("seconds").getAsInt();
    }

    /** Base64, then XOR with the stand-in key. */
    static String decipher(String q) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(q);
        } catch (IllegalArgumentException e) {
            return "";
        }
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= KEY[i % KEY.length];
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A PCM WAV file of the given length, all silence. */
    static byte[] wav(int seconds) {
        int dataSize = seconds * SAMPLE_RATE;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataSize);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le32(out, 36 + dataSize);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le32(out, 16);
        le16(out, 1);              // PCM
        le16(out, 1);              // mono
        le32(out, SAMPLE_RATE);
        le32(out, SAMPLE_RATE);    // byte rate: one byte a sample
        le16(out, 1);              // block align
        le16(out, 8);              // bits a sample
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le32(out, dataSize);
        for (int i = 0; i < dataSize; i++) {
            out.write(0x80);       // the 8-bit PCM zero line
        }
        return out.toByteArray();
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xffff);
        le16(out, (v >>> 16) & 0xffff);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
