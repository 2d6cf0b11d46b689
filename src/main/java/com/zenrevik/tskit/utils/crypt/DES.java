/*
 * Encrypts and decrypts byte arrays with DES through the JCE, and converts bytes to and from
 * lowercase hex text. Each call builds a fresh key from the given bytes, and no state is kept
 * between calls.
 */
package com.zenrevik.tskit.utils.crypt;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte i : bytes) {
            int temp;
            // Adds 256 to a negative byte to get its unsigned value; for example, -1 becomes 255
            // and is written as "ff".
            for (temp = i; temp < 0; temp += 256) {
            }
            // Pads single-digit values so that every byte takes exactly two characters.
            if (temp < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(temp, 16));
        }
        return sb.toString();
    }

    public static byte[] fromHex(String hex) {
        byte[] bytes = hex.getBytes();
        int bytesSize = bytes.length;
        byte[] result = new byte[(bytesSize / 2)];
        int resultLen = bytesSize;
        // Each pair of characters is parsed as one base-16 byte; for example, "0a" gives 10.
        for (int i = 0; i < resultLen; i += 2) {
            result[i / 2] = (byte) Integer.parseInt(new String(bytes, i, 2), 16);
        }
        return result;
    }

    public static byte[] encrypt(byte[] b, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // DESKeySpec uses the first 8 key bytes and throws InvalidKeyException if fewer are given.
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
        Cipher cipher = Cipher.getInstance("DES");
        // Mode 1 is Cipher.ENCRYPT_MODE.
        cipher.init(1, secretKey, new SecureRandom());
        return cipher.doFinal(b);
    }

    public static byte[] decrypt(byte[] srcInput, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
        Cipher cipher = Cipher.getInstance("DES");
        // Mode 2 is Cipher.DECRYPT_MODE, and the key bytes must match the ones given to encrypt.
        cipher.init(2, secretKey, new SecureRandom());
        return cipher.doFinal(srcInput);
    }
}
