/*
 * Turns bytes into a String. It first matches a byte-order mark from bomByCharset, then tests the
 * bytes as UTF-8, and only then falls back to the caller's charset or the platform default. decode
 * records its choice in detectedCharset, which stays null when the fallback charset is used.
 */
package com.zenrevik.tskit.utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class StringCodec {

    private String detectedCharset;
    private boolean checked = false;

    private static final byte[] UTF8_BOM =  new byte[] { (byte)0xEF, (byte)0xBB, (byte)0xBF };
    private static final byte[] UTF16LE_BOM = new byte[] { (byte)0xFF, (byte)0xFE };
    private static final byte[] UTF16BE_BOM = new byte[] { (byte)0xFE, (byte)0xFF  };
    protected static Map<String, byte[]> bomByCharset =  new HashMap<String, byte[]>();
    static {
        bomByCharset.put("UTF-8", UTF8_BOM);
        bomByCharset.put("UTF8", UTF8_BOM);
        bomByCharset.put("UTF-16BE", UTF16BE_BOM);
        bomByCharset.put("UTF-16LE", UTF16LE_BOM);
    }

    public static boolean isUtf8(byte[] b, int pos, int len) {
        if (startsWith(b, pos, UTF8_BOM)) {
            return true;
        }
        boolean has3byte = false;
        int size = pos + len;
        for (int i = pos; i < size; i += 1) {
            if ((b[i] & 0xc0) != 0xc0) {
                continue;
            }
            int byte_count = 2;
            // Counts the lead byte's leading one bits to get the sequence length; 0xE4 (1110 0100)
            // stops at 3, so the next two bytes must match 10xxxxxx.
            while (byte_count < 8 && (((1 << 7 - byte_count) & b[i]) != 0)) {
                byte_count += 1;
            }
            for (int j = 1; j < byte_count; j += 1) {
                if (i + j >= size || ((b[i + j] & 0xc0) != 0x80)) {
                    return false;
                }
            }

            // Set for any complete multibyte sequence, two-byte ones included; plain ASCII returns
            // false, so decode uses the given charset.
            has3byte = true;
        }
        return has3byte;
    }

    private static boolean startsWith(byte[] source, int sourceOffset, byte[] prefix) {
        for (int i = 0; i < prefix.length; ++i) {
            int pos = i + sourceOffset;
            // Bounds are checked against the array end, not against an offset plus length.
            if(pos == source.length || source[pos] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    public String decode(byte[] b, int offset, int len, String charset) throws UnsupportedEncodingException {
        String ret = null;
        if (charset == null) {
            charset = System.getProperty("file.encoding");
        }
        detectedCharset = null;
        // HashMap order is unspecified, so when "UTF-8" and "UTF8" match the same mark, either key
        // may land in detectedCharset; input EF BB BF 41 decodes to "A".
        for (Map.Entry<String, byte[]> entry : bomByCharset.entrySet()) {
            byte[] bom = entry.getValue();
            if (startsWith(b, offset, bom)) {
                detectedCharset = entry.getKey();
                return new String(b, offset + bom.length, len - bom.length, detectedCharset);
            }
        }
        if (isUtf8(b, offset, len)) {
            detectedCharset = "UTF-8";
            return new String(b, offset, len, detectedCharset);
        } else {
            ret = new String(b, offset, len, charset);
        }
        return ret;
    }

    public String decode(byte[] b, String charset) throws UnsupportedEncodingException {
        return decode(b, 0, b.length, charset);
    }
}
