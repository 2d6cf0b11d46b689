/*
 * Builds and creates the app's folders on external storage and reports free space there.
 * getDirPath maps an integer dirType to a subfolder under SDCARD plus appDirName, appends a
 * trailing separator, and creates the folder if it is missing. clearDir then empties such a folder
 * through clearFilesInDir. The storage-check helpers always report the card as available.
 */
package com.zenrevik.tskit.utils;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

/**
 * 文件目录管理类.
 *
 */
public class DirUtils {

    /**
     * Public and mutable. Its value when getDirPath runs decides every path, and a value starting
     * with a separator switches the code to absolute paths.
     */
    public static String appDirName = "KuwoTingshu";

    /**
     * Computed once at class load, ending in a separator, for example the storage root plus "/".
     */
    private static String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator;

    /**
     * Returns free space in whole megabytes, or 0 when storage is not mounted or StatFs fails.
     */
    public static long getAvailableSdcardSize() {
        long nSDCardSize = 0;
        try {

            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File root = Environment.getExternalStorageDirectory();
                StatFs fs;
                try {
                    fs = new StatFs(root.getPath());
                    long blocksize = fs.getBlockSize();
                    long availableBlocks = fs.getAvailableBlocks();
                    // Integer division truncates: 1,000,000 blocks of 4096 bytes is 4,096,000,000
                    // bytes, which gives 3906 MB.
                    nSDCardSize = availableBlocks * blocksize / 1024 / 1024;// MB

                } catch (IllegalArgumentException e) {
                    // do nothing
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return nSDCardSize;
    }

    public static String getDirPath(int dirType) {
        // 应用目录为绝对路径时不再拼接存储卡路径
        if (appDirName.startsWith(File.separator)) {
            // This overwrites the shared SDCARD field, and nothing here restores it, so every
            // later call uses bare appDirName paths. With appDirName "/data/x", type 1 gives
            // "/data/x/".
            SDCARD = "";
        }
        // An unknown dirType leaves the path empty, and the empty string is returned.
        String path = "";

        switch (dirType) {
            case 12: {
                path = SDCARD + appDirName + "/" + "offlinelog";
                break;
            }
            case 11: {
                path = SDCARD + appDirName + "/" + "log";
                break;
            }
            case 6: {
                path = SDCARD + appDirName + "/" + "codecs";
                break;
            }
            case 7: {
                path = SDCARD + appDirName + "/" + "playcache";
                break;
            }
            case 16: {
                path = SDCARD + appDirName + "/" + "playcache2";
                break;
            }
            case 8: {
                path = SDCARD + appDirName + "/" + "crash";
                break;
            }
            case 2: {
                path = SDCARD + appDirName + "/" + "Song";
                break;
            }
            case 17: {
                path = SDCARD + appDirName + "/" + "AUTODOWN_CACHE";
                break;
            }
            case 19: {
                path = SDCARD + appDirName + "/" + "download2";
                break;
            }

            case 3: {
                path = SDCARD + appDirName + "/" + "Cache";
                break;
            }
            case 10: {
                path = SDCARD + appDirName + "/" + "setting";
                break;
            }
            case 0: {
                // Type 0 is the storage root itself, or appDirName once SDCARD has been cleared.
                path = TextUtils.isEmpty(SDCARD) ? appDirName : SDCARD;
                break;
            }
            case 14: {
                path = SDCARD + appDirName + "/" + "temp";
                break;
            }
            case 1: {
                path = SDCARD + appDirName;
                break;
            }
            case 15: {
                path = SDCARD + appDirName + "/" + "libs";
                break;
            }
            case 13: {
                path = SDCARD + appDirName + "/" + "skin";
                break;
            }
            case 20: {
                path = SDCARD + appDirName + "/" + ".adcache/res";
                break;
            }
            case 21: {
                path = SDCARD + appDirName + "/" + ".adcache/log";
                break;
            }
            default: {
                break;
            }
        }

        // A separator is added so callers can append file names directly: type 11 yields SDCARD +
        // "KuwoTingshu/log/".
        if (!TextUtils.isEmpty(path) && !path.endsWith(File.separator)) {
            path += File.separator;
        }
        File f = new File(path);
        if (!f.exists()) {
            // The result of mkdirs is not checked, so the returned path may still not exist.
            f.mkdirs();
        }
        return path;
    }

    public static String getDirectory(int dirType) {
        return getDirPath(dirType);
    }

    public interface OnTsSdcardCheckListener {
        public void onSdcardUnavailable(String str);

        public void onSdcardAvailable();
    }

    public static void checkSdcard(OnTsSdcardCheckListener onSdcardCheck) {
        // Always reports availability and never calls onSdcardUnavailable.
        onSdcardCheck.onSdcardAvailable();
    }

    /**
     * Clear dir.
     *
     * @param dirType the dir type
     * @return
     */
    public static boolean clearDir(int dirType) {
        String dirPath = getDirPath(dirType);
        File dirFile = new File(dirPath);
        return clearFilesInDir(dirFile);
    }

    /**
     * Clear files in dir.
     *
     * @param dir the dir
     */
    public static boolean clearFilesInDir(File dir) {
        // Returns false for a null argument, a plain file, a missing directory or an empty
        // directory.
        if (dir == null || dir.isFile() || !dir.exists()) {
            return false;
        }

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }

        // Only direct children are deleted. Per java.io.File, delete fails on a non-empty
        // subdirectory, and the return value still reports true.
        for (File file : files) {
            file.delete();
        }

        return true;
    }

    public static boolean isSdcardAvailable() {
        // Hard-wired to true, regardless of the actual storage state.
        return true;
    }
}
