package com.zenrevik.tskit.core.play.download;

import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwFileUtils;
import com.zenrevik.tskit.utils.StringUtil;

import java.io.File;

/**
 * Files of the play cache and other resumable downloads. A download is written to a temp file
 * (".dat") whose expected total length is kept next to it in "<temp>.len"; finishFile moves a
 * complete temp file to its final name. Finished chapters of the play cache are named
 * "tingshu.<bookId>.<rid>.<format>.audio" in the play cache directory (see TingShuPlayStrategy).
 */
public final class DownCacheMgr {

    private static final String LENGTH_SUFFIX = ".len";

    private DownCacheMgr() {
    }

    /**
     * The finished play-cache file of a chapter, or null when there is none. A null format
     * accepts any format.
     */
    public static String getCachedPath(long bookId, long rid, String format) {
        String prefix = "tingshu." + bookId + "." + rid + ".";
        File[] files = new File(DirUtils.getDirPath(16)).listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(prefix) && name.endsWith(".audio")
                    && (StringUtil.isEmpty(format) || name.equals(prefix + format + ".audio"))) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    public static String getCacheFilePath(long bookId, long rid, String format) {
        return getCachedPath(bookId, rid, format);
    }

    /**
     * Deletes a cache file together with its length record.
     */
    public static void deleteCacheFile(String path) {
        KwFileUtils.deleteRecursively(path);
        KwFileUtils.deleteRecursively(path + LENGTH_SUFFIX);
    }

    /**
     * True when the path lies in the play cache directory.
     */
    public static boolean isCacheFile(String path) {
        return !StringUtil.isEmpty(path) && path.startsWith(DirUtils.getDirPath(16));
    }

    /**
     * True when the final file exists or the temp file is complete.
     */
    public static boolean isCached(String tempPath, String savePath) {
        return KwFileUtils.fileExists(savePath) || isCacheFinished(tempPath);
    }

    /**
     * True when the temp file has reached its recorded total length.
     */
    public static boolean isCacheFinished(String tempPath) {
        int total = getTotalLength(tempPath);
        return total > 0 && KwFileUtils.getLengthOrZero(tempPath) == total;
    }

    /**
     * The temp file, or null when it does not exist yet.
     */
    public static File getTempFile(String tempPath) {
        File file = new File(tempPath);
        return file.exists() ? file : null;
    }

    public static int getFileLength(File file) {
        return file == null ? 0 : (int) file.length();
    }

    /**
     * The recorded total length of a temp file, 0 when unknown.
     */
    public static int getTotalLength(String tempPath) {
        String text = KwFileUtils.readText(tempPath + LENGTH_SUFFIX);
        if (StringUtil.isEmpty(text)) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setTotalLength(String tempPath, int total) {
        KwFileUtils.writeString(tempPath + LENGTH_SUFFIX, String.valueOf(total));
    }

    /**
     * Moves the temp file to its final path, replacing an older one, and drops the length record.
     */
    public static void finishFile(String tempPath, String finalPath) {
        KwFileUtils.renameFile(tempPath, finalPath, true);
        KwFileUtils.deleteRecursively(tempPath + LENGTH_SUFFIX);
    }
}
