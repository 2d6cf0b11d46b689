package com.zenrevik.tskit.cache;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.utils.crypt.MD5;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File cache under the app's cache directory, one folder per category and one file per key (named
 * by the key's MD5). Each file starts with the save time, the expiry in seconds and the keep
 * count, followed by the content.
 * An entry is fresh for expireSeconds. After that it is stale but still served by get() until
 * expireSeconds * keepCount have passed, then it is deleted. contains() answers whether the
 * entry must be fetched again, that is true when it is absent or stale.
 */
class CacheMgrImpl {

    CacheMgrImpl() {
    }

    public void clear(String category) {
        File[] files = categoryDir(category).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    public void put(String category, int expireSeconds, int keepCount, String key, String content) {
        if (content != null) {
            putBytes(category, expireSeconds, keepCount, key, content.getBytes());
        }
    }

    public void putBytes(String category, int expireSeconds, int keepCount, String key, byte[] content) {
        if (key == null || content == null) {
            return;
        }
        File dir = categoryDir(category);
        dir.mkdirs();
        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new FileOutputStream(new File(dir, MD5.md5Hex(key))));
            output.writeLong(System.currentTimeMillis());
            output.writeInt(expireSeconds);
            output.writeInt(keepCount);
            output.write(content);
        } catch (IOException e) {
            e.printStackTrace();
            close(output);
            output = null;
            new File(dir, MD5.md5Hex(key)).delete();
        } finally {
            close(output);
        }
    }

    /**
     * The content of a fresh or stale entry; null when absent or past its keep time.
     */
    public byte[] get(String category, String key) {
        Entry entry = read(category, key);
        return entry == null ? null : entry.content;
    }

    /**
     * True when the entry is absent or stale, so the caller should fetch it again.
     */
    public boolean contains(String category, String key) {
        Entry entry = read(category, key);
        return entry == null || System.currentTimeMillis() - entry.saveTime >= entry.expireSeconds * 1000L;
    }

    public void remove(String category, String key) {
        if (key != null) {
            new File(categoryDir(category), MD5.md5Hex(key)).delete();
        }
    }

    /**
     * Reads an entry, deleting it instead when its keep time is over.
     */
    private Entry read(String category, String key) {
        if (key == null) {
            return null;
        }
        File file = new File(categoryDir(category), MD5.md5Hex(key));
        if (!file.exists()) {
            return null;
        }
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(file));
            Entry entry = new Entry();
            entry.saveTime = input.readLong();
            entry.expireSeconds = input.readInt();
            int keepCount = Math.max(input.readInt(), 1);
            if (System.currentTimeMillis() - entry.saveTime >= entry.expireSeconds * 1000L * keepCount) {
                close(input);
                input = null;
                file.delete();
                return null;
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int size;
            while ((size = input.read(buf)) != -1) {
                content.write(buf, 0, size);
            }
            entry.content = content.toByteArray();
            return entry;
        } catch (IOException e) {
            return null;
        } finally {
            close(input);
        }
    }

    private File categoryDir(String category) {
        return new File(new File(App.getApplication().getCacheDir(), "kwcache"), category);
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    private static class Entry {
        long saveTime;
        int expireSeconds;
        byte[] content;
    }
}
