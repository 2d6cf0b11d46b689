/*
 * Stand-in for cn.zenrevik.p2p.FileServerJNI, the Java side of the native file library that
 * encrypts paid downloads and decrypts "poco" files; no package registry serves it. This
 * stand-in keeps files in plain form: Encrypt and Decrypt copy the file, and no file is taken for
 * a poco file, since nothing here writes that format.
 */
package cn.zenrevik.p2p;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileServerJNI {

    /**
     * Writes plainPath to encPath; the signature and key are not used by this stand-in.
     */
    public static boolean Encrypt(String plainPath, String encPath, long rid, long signHigh, long signLow, String key) {
        return copy(plainPath, encPath);
    }

    public static boolean Decrypt(String srcPath, String dstPath) {
        return copy(srcPath, dstPath);
    }

    public static boolean isKwmPocoFile(String path) {
        return false;
    }

    private static boolean copy(String srcPath, String dstPath) {
        try {
            File dst = new File(dstPath);
            if (dst.getParentFile() != null) {
                dst.getParentFile().mkdirs();
            }
            Files.copy(new File(srcPath).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
