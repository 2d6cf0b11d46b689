/*
 * Lazily creates, under the class lock, one shared pool with three core threads named ThreadUtil.
 */
package com.zenrevik.tskit.download;

public class ThreadUtil {

    private static ThreadPoolUtil pool;

    public static synchronized ThreadPoolUtil getPool() {
        if (pool == null) {
            pool = new ThreadPoolUtil(3, "ThreadUtil");
        }
        return pool;
    }
}
