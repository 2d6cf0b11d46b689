/*
 * Encodes bytes to standard Base64 text and decodes it back, using lookup tables built once in the
 * static initializer. Every encode entry point leads into encodeWithKey, which can first XOR the
 * input with a repeated key. The decode method reverses only the Base64 step, so undoing a keyed
 * encoding also needs the decoded bytes XOR-ed with the same key.
 */
package com.zenrevik.tskit.utils.crypt;

public final class Base64Coder {
    /**
     * Maps each 6-bit value from 0 to 63 to its Base64 character: A–Z, then a–z, then 0–9, then
     * '+' and '/'.
     */
    private static char[] encodeTable;
    /**
     * Maps an ASCII code to its 6-bit value, or -1 for any character outside the alphabet,
     * including '='.
     */
    private static byte[] decodeTable;

    static {
        encodeTable = new char[64];
        int i = 0;
        for (char c = 'A'; c <= 'Z'; i++) {
            encodeTable[i] = c;
            c = (char) (c + 1);
        }
        for (char c2 = 'a'; c2 <= 'z'; i++) {
            encodeTable[i] = c2;
            c2 = (char) (c2 + 1);
        }
        for (char c3 = '0'; c3 <= '9'; i++) {
            encodeTable[i] = c3;
            c3 = (char) (c3 + 1);
        }
        // After the three loops i is 62, so '+' and '/' fill slots 62 and 63.
        encodeTable[i] = '+';
        encodeTable[i + 1] = '/';
        decodeTable = new byte[128];
        for (int i2 = 0; i2 < decodeTable.length; i2++) {
            decodeTable[i2] = -1;
        }
        for (int i3 = 0; i3 < 64; i3++) {
            decodeTable[encodeTable[i3]] = (byte) i3;
        }
    }

    private Base64Coder() {
    }

    /**
     * Encodes private_key's bytes in the charset named by encode, XOR-ed with encode_key. An
     * unknown charset or any other exception returns an empty string instead of throwing.
     */
    public static String encodeWithKeyAndCharset(String private_key, String encode, String encode_key) {
        String string = "";
        try {
            return new String(encodeWithKey(private_key.getBytes(encode), private_key.getBytes(encode).length, encode_key));
        } catch (Exception e) {
            return string;
        }
    }

    public static String encode(String encode) {
        return new String(encode(encode.getBytes()));
    }

    public static String encodeString(String encode) {
        return encode(encode);
    }

    public static String encode(byte[] buff) {
        return new String(encode(buff, buff.length));
    }

    public static char[] encode(byte[] in, int iLen) {
        return encodeWithKey(in, iLen, null);
    }

    /**
     * When a key is given, the XOR runs over in.length rather than iLen, and the caller's array
     * holds the altered bytes afterwards.
     */
    public static char[] encodeWithKey(byte[] in, int iLen, String key) {
        // XOR the whole input in place with the repeated key bytes
        if (!(key == null || key.equals(""))) {
            byte[] keylen = key.getBytes();
            int k = 0;
            int iEnd = in.length;
            while (k < iEnd) {
                int j = 0;
                while (j < keylen.length && k < iEnd) {
                    in[k] = (byte) (in[k] ^ keylen[j]);
                    k++;
                    j++;
                }
            }
        }
        // oDataLen counts the real Base64 characters, and output slots at or past it become '='.
        // Example: iLen 4 gives oDataLen 6 and an output length of 8, so the last group ends in
        // '=='.
        int oDataLen = ((iLen * 4) + 2) / 3;
        char[] out = new char[(((iLen + 2) / 3) * 4)];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i = ip + 1;
            int i0 = in[ip] & 255;
            // Missing bytes in a short final group count as zero, and the padding check below
            // replaces their characters with '='.
            int i1 = 0;
            if (i < iLen) {
                i1 = in[i] & 255;
                i++;
            }
            int i2 = 0;
            if (i < iLen) {
                i2 = in[i] & 255;
                i++;
            }
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 15) << 2) | (i2 >>> 6);
            int o3 = i2 & 63;
            int ip2 = i;
            int op2 = op + 1;
            out[op] = encodeTable[o0];
            int op3 = op2 + 1;
            out[op2] = encodeTable[o1];
            // op3 is the absolute output index, so padding depends only on the total input length.
            out[op3] = op3 < oDataLen ? encodeTable[o2] : '=';
            op3++;
            out[op3] = op3 < oDataLen ? encodeTable[o3] : '=';
            op = op3 + 1;
            ip = ip2;
        }
        return out;
    }

    public static byte[] decode(String private_key) {
        return decode(private_key.toCharArray());
    }

    public static byte[] decode(char[] in) {
        int iLen = in.length;
        // Only padded Base64 is accepted, so an input whose length is not a multiple of 4 is
        // rejected before any decoding.
        if (iLen % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        // Trailing '=' are stripped so that iLen counts only data characters. For example, 8
        // characters ending in '==' give iLen 6 and oLen 4.
        while (iLen > 0 && in[iLen - 1] == '=') {
            iLen--;
        }
        int oLen = (iLen * 3) / 4;
        byte[] out = new byte[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            char c0 = in[ip++];
            char c1 = in[ip++];
            // A missing third or fourth character defaults to 'A', which decodes to 0, so a short
            // final group still decodes.
            char c2 = 'A';
            char c3 = 'A';
            if (ip < iLen) {
                c2 = in[ip];
                ip++;
            }
            if (ip < iLen) {
                c3 = in[ip];
                ip++;
            }
            // This check comes before indexing decodeTable, whose 128 entries cover ASCII only.
            if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            byte b0 = decodeTable[c0];
            byte b1 = decodeTable[c1];
            byte b2 = decodeTable[c2];
            byte b3 = decodeTable[c3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            byte o0 = (byte) ((b0 << 2) | (b1 >>> 4));
            int o1 = ((b1 & 15) << 4) | (b2 >>> 2);
            int o2 = ((b2 & 3) << 6) | b3;
            int op2 = op + 1;
            out[op] = o0;
            // These bounds drop the bytes that exist only because of padding, so out stays exactly
            // oLen long.
            if (op2 < oLen) {
                op = op2 + 1;
                out[op2] = (byte) o1;
            } else {
                op = op2;
            }
            if (op < oLen) {
                out[op] = (byte) o2;
                op++;
            }
        }
        return out;
    }
}
