/*
 * Small static helpers that read and write big-endian 4-byte integers on streams, read bounded
 * text, name the calling method for logs and close resources while ignoring IOException.
 */
package com.zenrevik.tskit.utils;

import com.zenrevik.tskit.log.LogMgr;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    public static long readUnsignedInt(InputStream in) throws IOException {
        long ret = -1;
        byte[] buff = null;
        try {
            buff = new byte[4];
        } catch (OutOfMemoryError e) {
            return ret;
        }
        if (in.markSupported()) {
            in.mark(4);
        }

        // A single read must return all four bytes; a short read yields -1, the same as end of
        // stream.
        int r = in.read(buff, 0, 4);
        if (r <= 0) {
            ret = -1;
        } else if (r < 4) {
            // Rewinds to the mark set above, when supported, so the partial bytes can be read again.
            if (in.markSupported()) {
                in.reset();
            }
            ret = -1;
        } else {
            // 大端字节序
            ret = ((long) (buff[0] & 0xFF) << 24) | ((buff[1] << 16) & 0xFF0000)
                    | ((buff[2] << 8) & 0xFF00) | (buff[3] & 0xFF);
        }
        // For bytes 80 00 00 01 the result is 2147483649; the long cast on the first byte keeps it
        // positive, so valid results lie in 0..4294967295 and -1 means failure.
        return ret;
    }


    public static CharSequence readText(InputStream in, int length) throws IOException {
        int buff_sz = Math.min(length, 2048);
        byte[] buff = null;
        ByteArrayOutputStream baos = null;
        try {
            buff = new byte[buff_sz];
        } catch (OutOfMemoryError e) {
            return null;
        }
        try {
            baos = new ByteArrayOutputStream(2048);
            int r;
            // Reads chunks of at most 2048 bytes until length bytes are in or the stream ends, so
            // a shorter stream returns what it had; length 0 gives "".
            while (length > 0 && (r = in.read(buff, 0, Math.min(length, buff_sz))) != -1) {
                baos.write(buff, 0, r);
                length -= r;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (baos != null) {
                baos.close();
            }
            return null;
        }
        // Decodes with the platform default charset.
        String text = baos.toString();
        baos.close();
        return text;
    }
    public static String getCallerInfo() {
        StackTraceElement[] ste_list = Thread.currentThread().getStackTrace();
        if (ste_list == null) {
            return null;
        }
        // Skips native frames and frames in Thread, LogMgr and Utils, so the result names the
        // first frame outside them, as "pkg.Foo.bar[Line: 42] " with a trailing space.
        for (StackTraceElement ste : ste_list) {
            if (!ste.isNativeMethod() && !ste.getClassName().equals(Thread.class.getName())
                    && !ste.getClassName().equals(LogMgr.class.getName()) && !ste.getClassName().equals(Utils.class.getName())) {
                return ste.getClassName() + "." + ste.getMethodName() + "[Line: " + ste.getLineNumber() + "] ";
            }
        }
        return null;
    }

    public static void writeInt(OutputStream out, int n) throws IOException {
        byte mybyte[] = new byte[4];
        // 大端字节序
        mybyte[0] = (byte) ((n >> 24) & 0xFF);
        mybyte[1] = (byte) ((n >> 16) & 0xFF);
        mybyte[2] = (byte) ((n >> 8) & 0xFF);
        mybyte[3] = (byte) (n & 0xFF);
        // n = 258 writes 00 00 01 02, and the stream is flushed on every call.
        out.write(mybyte);
        out.flush();
    }

    public static void closeQuietly(final Closeable... array) {
        // Null entries are skipped and an IOException from close is ignored, so later items are
        // still closed; other exceptions stop the loop.
        for (final Closeable closeable : array) {
            if (null != closeable) {
                try {
                    closeable.close();
                } catch (final IOException e) {
                }
            }
        }
    }

}
