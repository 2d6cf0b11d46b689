/*
 * Static helpers for local file work: measuring free external storage, copying, moving and
 * deleting files, reading and writing bytes or text, and listing a directory by wildcard, regex or
 * extension. Moves try File.renameTo first and fall back to copyFile followed by deleteRecursively
 * on the source. The wildcard lister turns its pattern into an anchored regex and hands it to
 * listMatchingFiles. Download paths are built from a DownloadBean by picking a file name from its
 * paid field, setting its format, and placing the file under the folder returned by
 * getOrCreateCacheDir.
 */
package com.zenrevik.tskit.utils;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.log.LogMgr;

import java.io.File;
import java.util.Comparator;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KwFileUtils{

	private static boolean flag = false;

    /**
     * Returns free bytes on external storage less a 5 MiB reserve, or -1 when storage is not
     * mounted or StatFs cannot be built; e.g. 1000 free blocks of 4096 bytes gives 4,096,000 -
     * 5,242,880 = -1,146,880, so a negative value other than -1 means less than 5 MiB is free.
     */
    public static long getFreeExternalSpace() {
        boolean newState = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(!newState){
            return -1;
        }
        File file = Environment.getExternalStorageDirectory();
        StatFs statFs = null;
        try {
            statFs = new StatFs(file.getPath());
        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
        long blockSize = statFs.getBlockSize();
        long freeBlocks = statFs.getAvailableBlocks();
        // freeBlocks is a long, so the multiplication is done in long arithmetic and large volumes
        // do not overflow int.
        long expectSize = freeBlocks * blockSize - 1024 * 1024 * 5;
        return expectSize;
    }

	/**
	 * Cuts at the last dot, so "a.b.mp3" becomes "a.b"; a name without any dot and an empty or
	 * null input both yield an empty string.
	 */
	public static String removeExtension(String filename) {
		if (TextUtils.isEmpty(filename))
			return "";
		int lastDotIndex = filename.lastIndexOf(".");
		return (lastDotIndex != -1) ? filename.substring(0, lastDotIndex) : "";
	}

	/**
	 * For a file, returns a one-element list if its whole name matches the pattern, else null; for
	 * a directory, returns its direct children (no recursion) whose names match, possibly an empty
	 * list; returns null for an empty or unreadable directory or a path that is neither.
	 */
	private static ArrayList<File> listMatchingFiles(File dirOrFile, Pattern pattern) {
		if (dirOrFile == null)
			return null;

		if (dirOrFile.isFile()) {
			if (pattern.matcher(dirOrFile.getName()).matches()) {
				ArrayList<File> al = new ArrayList<File>();
				al.add(dirOrFile);
				return al;
			} else {
				return null;
			}
		} else if (dirOrFile.isDirectory()) {
			File[] files = dirOrFile.listFiles();
			if (files != null && files.length > 0) {
				ArrayList<File> al = new ArrayList<File>();
				Matcher matcher;
				for (File file : files) {
					matcher = pattern.matcher(file.getName());
					if (matcher.matches()) {
						al.add(file);
					}
				}
				return al;
			}
		}
		return null;
	}

	/**
	 * Copies in 1 KB chunks after deleting any existing destination; on any exception the partial
	 * destination is removed and false is returned.
	 */
	public static boolean copyFile(File fileSrc, File fileDst) {
		if (!fileSrc.exists())
			return false;
		if (fileDst.exists())
			fileDst.delete();

		byte[] b;
		try {
			b = new byte[1024];
		} catch (OutOfMemoryError e) {
			LogMgr.logThrowable("FileUtils", e);
			return false;
		}

		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		boolean result = false;

		try {
			fileInputStream = new FileInputStream(fileSrc);
			fileOutputStream = new FileOutputStream(fileDst);
			int reads = -1;
			while ((reads = fileInputStream.read(b)) != -1) {
				fileOutputStream.write(b, 0, reads);
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null)
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
			if (fileOutputStream != null)
				try {
					fileOutputStream.close();
				} catch (IOException e) {
				}
		}
		// The partial copy is deleted only after both streams were closed in the finally block
		// above.
		if (!result)
			fileDst.delete();
		return result;
	}

	/**
	 * Creates the file if absent and overwrites its content; the stream is closed even when the
	 * write fails, and any IOException, such as a missing parent directory, yields false.
	 */
	public static boolean writeBytes(File file, byte[] bytes) {
		try {
			file.createNewFile();
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			try {
				fileOutputStream.write(bytes);
			} finally {
				fileOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Refuses to overwrite unless replace is set; when renameTo fails (for example across file
	 * systems) the source is copied and then deleted recursively, and the returned value reflects
	 * the copy only, not the delete.
	 */
	public static boolean renameFile(String srcPath, String dstPath, boolean replace) {
		File src = new File(srcPath);
		if (!src.exists())
			return false;
		File dst = new File(dstPath);
		if (dst.exists()) {
			if (!replace)
				return false;
			else
				dst.delete();
		}
		boolean result = src.renameTo(dst);
		if (!result) {
			result = KwFileUtils.copyFile(src, dst);
			if (result) {
				KwFileUtils.deleteRecursively(srcPath);
			}
		}
		return result;
	}

	/**
	 * Same flow as renameFile, except copyOnly skips renameTo and goes straight to copying; the
	 * source is still deleted after a successful copy.
	 */
	public static boolean moveFileCopyOnly(String srcPath, String dstPath,
			boolean replace, boolean copyOnly) {
		File src = new File(srcPath);
		if (!src.exists())
			return false;

		File dst = new File(dstPath);
		if (dst.exists()) {
			if (!replace)
				return false;
			else
				dst.delete();
		}

		boolean result = false;
		if (!copyOnly) {
			result = src.renameTo(dst);
		}

		if (!result) {
			result = KwFileUtils.copyFile(src, dst);
			if (result) {
				KwFileUtils.deleteRecursively(srcPath);
			}
		}
		return result;
	}

	/**
	 * Returns the content in one array sized by available(), or null when the file is missing or
	 * any Throwable is raised while reading.
	 */
	public static byte[] readBytes(File file) {
		if (!file.exists())
			return null;
		FileInputStream fileInputStream = null;
		byte[] bytes = null;
		try {
			fileInputStream = new FileInputStream(file);
			bytes = new byte[fileInputStream.available()];
			fileInputStream.read(bytes);
			fileInputStream.close();
		} catch (Throwable e) {
			e.printStackTrace();
			bytes = null;
		} finally {
			if(fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return bytes;
	}

	/**
	 * Converts the wildcard to an anchored regex: ? becomes ., * becomes .*, and runs of other
	 * characters are wrapped in \Q...\E so regex metacharacters stay literal; e.g. "a.?*" becomes
	 * ^\Qa.\E..*$.
	 */
	public static File[] listFilesByWildcard(String dirPath, String wildcard) {
        if(TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(wildcard))
            return null;
		StringBuilder regex = new StringBuilder();
		regex.append('^');

		// Tracks whether a \Q block is open, so it can be closed before each wildcard and once
		// more at the end.
		boolean quoting = false;
		char ch;
		for (int i = 0; i < wildcard.length(); i++) {
			ch = wildcard.charAt(i);
			if (!quoting) {
				if (ch == '?') {
					regex.append('.');
				} else if (ch == '*') {
					regex.append(".*");
				} else {
					regex.append("\\Q");
					regex.append(ch);
					quoting = true;
				}
			} else if (ch == '?' || ch == '*') {
				regex.append("\\E");
				quoting = false;
				if (ch == '?')
					regex.append('.');
				else
					regex.append(".*");
			} else {
				regex.append(ch);
			}
		}
		if (quoting)
			regex.append("\\E");
		regex.append('$');

        ArrayList<File> result = null;
        // A pattern that fails to compile, or an error while listing, makes the whole call return
        // null.
        try {
            Pattern p = Pattern.compile(regex.toString());
            result = listMatchingFiles(new File(dirPath), p);
        }catch (Exception e) {
            return null;
        }
		// No match is reported as null rather than an empty array.
		if (result == null || result.size() == 0)
			return null;
		File[] rt = new File[result.size()];
		result.toArray(rt);
		return rt;
	}

	/**
	 * Lists direct children whose full name matches regex and, when notRegex is non-empty, does
	 * not match notRegex; an invalid pattern is logged and that name rejected. Returns null when
	 * dirPath is not a directory, otherwise whatever listFiles returns.
	 */
	public static File[] listFilesByRegex(String dirPath, final String regex,
			final String notRegex) {
		if (TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(regex))
			return null;

		File dirFile = new File(dirPath);
		if (!dirFile.isDirectory())
			return null;

		File[] files = dirFile.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				if (name == null || "".equals(name))
					return false;
				try {
					if (name.matches(regex)) {
						if (notRegex == null || notRegex.length() == 0)
							return true;
						else
							return !name.matches(notRegex);
					}		
				} catch (Exception e) {
                    LogMgr.logThrowable("FileUtils", e);
				}
				return false;
			}
		});
		return files;
	}

    /**
     * Compares against the lower-cased name, so extensions must be given in lower case, e.g.
     * ".mp3" matches "Song.MP3"; null or empty extensions leave the filter null and list every
     * child.
     */
    public static File[] listFilesByExtensions(String dir, final String[] extensions) {

        File dirFile = new File(dir);
        if(!dirFile.isDirectory()) {
            return null;
        }

        FilenameFilter filter = null;
        if (extensions != null && extensions.length > 0) {
            filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    if (!TextUtils.isEmpty(filename)) {
                        for(String extension:extensions) {
                            if (filename.toLowerCase().endsWith(extension))
                                return true;
                        }
                    }
                    return false;
                }
            };
        }

        File[] files = dirFile.listFiles(filter);
        return files;
    }

    /**
     * Picks the file name by paid: 0 uses bookName and rid, any other value uses chapterName; both
     * builders also write bean.format as a side effect.
     */
    public static String getDownloadPath(DownloadBean bean) {
		if(bean == null) return null;
		if (bean.paid == 0) {
			return buildPathFromTitle(bean);
		} else {
			return buildPathFromName(bean);
		}
	}

	/**
	 * Sets bean.format, then joins the sanitized chapter name and the format with a dot and
	 * resolves it inside the cache folder named by bean.directory.
	 */
	private static String buildPathFromName(DownloadBean bean) {
		// 生成文件路径
		bean.format = ".kwctf";
		String fileName = String.format("%s.%s", StringUtil.toFileName(bean.chapterName), bean.format);
		File rootDirectory = new File(getOrCreateCacheDir(StringUtil.toFileName(bean.directory)));
		File currentPath = new File(rootDirectory, fileName);
		return currentPath.getAbsolutePath();
	}

	/**
	 * Returns the copy time in milliseconds, or 0 for empty paths, a missing source, a parent
	 * directory that cannot be created, or an I/O error; a copy finishing within the same
	 * millisecond also returns 0, so 0 does not always mean failure.
	 */
	public static long copyFileTimed(String srcPath, String dstPath){
        if (StringUtil.isEmpty(srcPath) || StringUtil.isEmpty(dstPath)) {
            return 0;
        }
		File src = new File(srcPath);
		File dst = new File(dstPath);
		long time = System.currentTimeMillis();
		if (!src.exists())
			return 0;
		File dirFile = dst.getParentFile();
		if (!dirFile.exists())
			if (!dirFile.mkdirs())
				return 0;
		byte[] buffer = new byte[2 * 1024];
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(src);
			fos = new FileOutputStream(dstPath);
			int len = 0;
			while ((len = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
		} catch (IOException e) {
			// The partly written destination is deleted before reporting failure.
			dst.delete();
			return 0;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					return 0;
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					return 0;
				}
			}
		}
		return (System.currentTimeMillis() - time);
	}

	/**
	 * Returns the text before the last separator, e.g. "/a/b/c.txt" gives "/a/b"; null or a path
	 * without a separator gives "".
	 */
	public static String getParentPath(String path) {
		int pos = (path != null) ? path.lastIndexOf(File.separator) : -1;
		return (pos != -1) ? path.substring(0, pos) : "";
	}

    /**
     * Unlike renameFile, creates the destination's parent directories, has no copy fallback and
     * does not delete an existing destination, so the result is renameTo's result alone.
     */
    public static boolean moveFileCreatingDirs(String srcPath, String dstPath){
        if(StringUtil.isEmpty(srcPath) || StringUtil.isEmpty(dstPath))
            return false;
        File src = new File(srcPath);
        if(!src.exists() || !src.isFile())
            return false;

        String dirPath = getParentPath(dstPath);
        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();
        File dst = new File(dstPath);
        return src.renameTo(dst);
    }

    /**
     * Resolves dirName under DirUtils.getDirPath(2), using a default folder name when dirName is
     * empty; if that folder cannot be created the default folder is tried, and if that also fails
     * the first path is rebuilt, creation retried once, and its path returned whether or not it
     * exists.
     */
    public static String getOrCreateCacheDir(String dirName) {
        String headDir = DirUtils.getDirPath(2);
        if (StringUtil.isEmpty(dirName)) {
            dirName = "综合";
        }
        File dirFile = new File(headDir + "/" + dirName + "/");
        boolean success = dirFile.exists();
        if (!success) {
            success = dirFile.mkdirs();
        }
        if (!success) {
            dirFile = new File(headDir + "/综合/");
            success = dirFile.exists();
            if (!success) {
                success = dirFile.mkdirs();
            }
            if (!success) {
                headDir = DirUtils.getDirPath(2);
                dirFile = new File(headDir + "/" + dirName + "/");
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                return dirFile.getAbsolutePath();
            }
            return dirFile.getAbsolutePath();        
        }
        return dirFile.getAbsolutePath();
    }

    /**
     * Strips the directory part and the extension, e.g. "d/x.mp3" gives "x"; when the last
     * separator is at index 0 or at the end, the input is returned unchanged, so "/x.mp3" stays
     * "/x.mp3".
     */
    public static String getBaseName(String filename) {
        if (TextUtils.isEmpty(filename))
            return "";
        int pos = filename.lastIndexOf(File.separator);
        return (pos > 0 && pos != (filename.length() - 1)) ? removeExtension(filename.substring(pos + 1, filename.length()))
                : filename;
    }

    /**
     * Same separator rule as getBaseName but keeps the extension, e.g. "d/x.mp3" gives "x.mp3".
     */
    public static String getFileName(String filename) {
        if (TextUtils.isEmpty(filename))
            return "";
        int pos = filename.lastIndexOf(File.separator);
        return (pos > 0 && pos != (filename.length() - 1)) ? filename.substring(pos + 1, filename.length())
                : filename;
    }

	/**
	 * Returns the text after the last dot without the dot, e.g. "a.tar.gz" gives "gz"; no dot or a
	 * trailing dot gives "".
	 */
	public static String getFileExtension(String filename) {
		if (TextUtils.isEmpty(filename))
			return "";
		int lastDotIndex = filename.lastIndexOf(".");
		if (lastDotIndex == -1)
			return "";
		String extension = filename.substring(lastDotIndex + 1,filename.length());
		return (TextUtils.isEmpty(extension)) ? "" : extension;
	}

	public static boolean fileExists(String filepath) {
		if (TextUtils.isEmpty(filepath)) {
			return false;
		}
		return new File(filepath).exists();
	}

	/**
	 * Deletes depth-first and stops at the first child that cannot be deleted; an empty or
	 * nonexistent path counts as success.
	 */
	public static boolean deleteRecursively(String path){
		if (TextUtils.isEmpty(path)) {
			return true;
		}
		File dirOrFile = new File(path);
		if (!dirOrFile.exists()) {
			return true;
		}
		if (dirOrFile.isDirectory()) {
			// list() returns null for an unreadable directory, in which case the directory itself
			// is still attempted below.
			String[] files = dirOrFile.list();
			if (files == null || files.length <= 0) {
				;
			} else {
				for (String item : files) {
					if (!deleteRecursively(path + File.separator + item))
						return false;
				}
			}
		}
		return dirOrFile.delete();
	}

	public static boolean deleteDir(String path) {
		return deleteRecursively(path);
	}

	/**
	 * True when a directory already exists; otherwise the result of mkdirs, which is false when a
	 * plain file occupies the path.
	 */
	public static boolean ensureDirectory(String directory) {
		File dir = new File(directory);
		if (dir.exists() && dir.isDirectory())
			return true;
		else
			return dir.mkdirs();
	}

	/**
	 * File.length() is 0 for a missing file, so absence and an empty file look the same here.
	 */
	public static long getFileLength(String filename) {
		if (TextUtils.isEmpty(filename))
			return 0;
		File file = new File(filename);
		return file.length();
	}

	/**
	 * Decodes with the platform default charset; returns null when the path is empty or readBytes
	 * fails.
	 */
	public static String readText(String filepath) {
		if (TextUtils.isEmpty(filepath)) {
			return null;
		}
		final File file = new File(filepath);
		byte[] b = readBytes(file);
		if (b == null) {
			return null;
		}
		return new String(b);
	}

	/**
	 * Encodes with the platform default charset and overwrites the file through writeBytes; null
	 * content is refused.
	 */
	public static boolean writeString(String filepath, String content) {
		if (TextUtils.isEmpty(filepath) || content == null) {
			return false;
		}
		try {
			boolean result = writeBytes(new File(filepath), content.getBytes());
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Wraps exists() so an exception from the file system check, such as a SecurityException,
	 * reads as false.
	 */
	public static boolean existsSafely(String filepath) {
		if(StringUtil.isEmpty(filepath)){
			return false;
		}
		boolean ret = false;
		try {
			ret = new File(filepath).exists();
		} catch (Exception e) {
			return false;
		}
		return ret ? true : false;
	}

	public static long getLengthOrZero(String filepath) {
		if (StringUtil.isEmpty(filepath)) {
			return 0;
		}
		return new File(filepath).length();
	}

	/**
	 * Deletes a file or an empty directory; a directory with entries is left in place and false
	 * returned, while an empty or missing path counts as success.
	 */
	public static boolean deleteIfEmpty(String path){
		if (StringUtil.isEmpty(path)) {
			return true;
		}
		File fileOrDir = new File(path);
		if (!fileOrDir.exists()) {
			return true;
		}
		if (fileOrDir.isDirectory()) {
			String[] files = fileOrDir.list();
			if (files == null || files.length <= 0) {
			} else {
				return false;
			}
		}
		return fileOrDir.delete();
	}

	/**
	 * Sets bean.format, then names the file from bookName and rid joined by a dash, sanitized by
	 * StringUtil.toFileName, inside the cache folder for bean.directory.
	 */
	private static String buildPathFromTitle(DownloadBean bean) {
		bean.format = ".kwctf";
		// 生成文件路径
		String fileName = String.format("%s.%s",
				StringUtil.toFileName(bean.bookName + "-" + bean.rid),
				bean.format);
		File rootDirectory = new File(getOrCreateCacheDir(StringUtil.toFileName(bean.directory)));
		File currentPath = new File(rootDirectory, fileName);
		return currentPath.getAbsolutePath();
	}

	/**
	 * Orders directories before files and otherwise falls back to File.compareTo pathname order;
	 * as a raw Comparator it casts both arguments, so non-File elements raise ClassCastException.
	 */
	static final class DirsFirstComparator implements Comparator
	{
	    public int compareFilesDirsFirst(File f1, File f2) {
	        if(f1.isDirectory()&&f2.isFile()) {
	            return -1;
	        }else if(f1.isFile()&&f2.isDirectory()) {
	            return 1;
	        }else {
	            return f1.compareTo(f2);
	        }
	    }
    
	    @Override
	    public int compare(Object o1, Object o2) {
	        return compareFilesDirsFirst((File)o1, (File)o2);
	    }
	}
}
