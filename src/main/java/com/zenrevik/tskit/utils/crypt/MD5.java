/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters. On any exception
 * it prints the stack trace and returns null.
 */
package com.zenrevik.tskit.utils.crypt;

import java.security.MessageDigest;

public class MD5 {
    private static MessageDigest messageDigest;

    public static String md5Hex(String s) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(s.getBytes("UTF-8"));
            byte[] md5Byte = md5.digest();
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < md5Byte.length; i++) {
                String str = Integer.toHexString(md5Byte[i] & 0xFF);
                // Single-digit bytes get a leading zero so that each byte adds two characters; for
                // example, 0x0a becomes "0a".
                if (str.length() == 1) {
                    hexValue.append("0").append(
                            Integer.toHexString(md5Byte[i] & 0xFF));
                } else {
                    hexValue.append(Integer.toHexString(md5Byte[i] & 0xFF));
                }
            }
            return hexValue.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
}
