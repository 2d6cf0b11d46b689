/*
 * Stores log strings as files in the directory given by DirUtils.getDirPath(12), reads back the
 * unexpired ones, and deletes sent or expired files. saveLog names each file by its write time and
 * content hash, and isExpired parses that time back out of the name to decide whether a file is
 * within its retention window. Both file filters delegate to isExpired, so loadOfflineLogs,
 * hasOfflineLogs and deleteExpiredLogs share one rule. Read and write errors are swallowed,
 * leaving the file skipped or unwritten.
 */
package cn.zenrevik.base.servicelevel;

import android.text.TextUtils;

import cn.zenrevik.base.servicelevel.bean.OfflineLog;
import cn.zenrevik.base.servicelevel.bean.TsBaseLog;

import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 离线日志管理
 */
class OfflineLogMgr {
    private static FileFilter validLogFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return !isExpired(pathname);
        }
    };
    private static FileFilter expiredLogFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return isExpired(pathname);
        }
    };

    /**
     * 加载日志文件
     *
     * @return 文件日志列表
     */
    public static List<OfflineLog> loadOfflineLogs() {
        // Returns null when the directory cannot be listed, and also null, not an empty list, when
        // no file could be read.
        List<File> files = listValidLogFiles();
        if (files == null) {
            return null;
        }

        List<OfflineLog> logList = new ArrayList<>();
        BufferedInputStream in;
        for (File file : files) {
            in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                byte[] buf = new byte[256];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int len = 0;
                // Reads in 256-byte chunks; the text is decoded with the platform default charset,
                // the same one saveLog encodes with.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                String log = out.toString();
                logList.add(new OfflineLog(file.getName(), log));
            } catch (Exception e) {
            } finally {
                try {
                    if (in != null) in.close();
                } catch (Exception e) {
                }
            }
        }

        if (logList.size() > 0) {
            return logList;
        } else {
            return null;
        }
    }

    /**
     * 保存日志
     *
     * @param log 日志参数
     */
    public static void saveLog(TsBaseLog log) {
        BufferedOutputStream out = null;
        // The name is millis_hash.dat; a negative hash adds a minus sign but leaves the leading
        // timestamp that isExpired parses intact. Two identical logs saved in the same millisecond
        // share a name, and the later write replaces the earlier file.
        String filePath = DirUtils.getDirPath(12) + System.currentTimeMillis() + "_" + log.toLogString().hashCode() + ".dat";
        try {
            out = new BufferedOutputStream(new FileOutputStream(filePath));
            out.write(log.toLogString().getBytes());
        } catch (Exception e) {
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 删除日志
     *
     * @param log 日志
     */
    public static boolean deleteLog(OfflineLog log) {
        // Resolves the file by its stored name inside the log directory.
        return KwFileUtils.deleteRecursively(DirUtils.getDirPath(12) + log.getFileName());
    }

    /**
     * 清理过期的日志
     */
    public static boolean deleteExpiredLogs() {
        // Anything the expired filter accepts is deleted, including subdirectories and files not
        // named like saveLog output. Returns false only when the directory cannot be listed.
        File dir = new File(DirUtils.getDirPath(12));
        File[] files = dir.listFiles(expiredLogFilter);
        if (files != null) {
            for (File file : files) {
                KwFileUtils.deleteRecursively(file.getAbsolutePath());
            }
            return true;
        }
        return false;
    }

    /**
     * 判断日志文件是否过期
     *
     * @param file 文件
     * @return true 过期 false 未过期
     */
    private static boolean isExpired(File file) {
        // Non-files and names lacking .dat or an underscore count as expired, so deleteExpiredLogs
        // removes them.
        if (file == null || !file.isFile()) {
            return true;
        }
        String fileName = file.getName();
        if (!fileName.endsWith(".dat") || !fileName.contains("_")) {
            return true;
        }
        String str = fileName.replace(".dat", "");
        String tsString = str.split("_")[0];
        if (TextUtils.isDigitsOnly(tsString)) {
            long ts = Long.parseLong(tsString);
            long now = System.currentTimeMillis();
            Date pd = new Date(now);
            // Adds 7 days (604800000 ms), then truncates to local midnight of that day. Example: a
            // file written at 15:00 on day D expires at 00:00 on day D+7, so a little under seven
            // days later.
            Date fd = new Date(ts + 604800000L);
            Calendar fc = Calendar.getInstance();
            fc.setTime(fd);
            Date ef = new GregorianCalendar(fc.get(Calendar.YEAR), fc.get(Calendar.MONTH), fc.get(Calendar.DAY_OF_MONTH)).getTime();
            return !pd.before(ef);
        }
        // A non-numeric timestamp prefix is treated as expired.
        return true;
    }

    /**
     * 判断是否有日志文件
     * @return true 有 false 没有
     */
    public static boolean hasOfflineLogs() {
        File dir = new File(DirUtils.getDirPath(12));
        File[] files = dir.listFiles(validLogFilter);
        return files != null && files.length > 0;
    }

    private static List<File> listValidLogFiles() {
        File logDir = new File(DirUtils.getDirPath(12));
        File[] files = logDir.listFiles(validLogFilter);
        if (files == null) {
            return null;
        }
        // A fixed-size list view backed by the array.
        List<File> fileList = Arrays.asList(files);
        return fileList;
    }

}
