/*
 * Wraps a ThreadPoolExecutor whose threads are named after the given name and a running counter.
 * The core size is maxSize and the maximum is twice the CPU count plus one, but with an unbounded
 * LinkedBlockingQueue the pool never grows past the core size and extra tasks wait in the queue. A
 * maxSize above that maximum makes the constructor throw IllegalArgumentException.
 */
package com.zenrevik.tskit.download;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolUtil {
    private static final int CPU_COUNT = Runtime.getRuntime()
            .availableProcessors();
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    public ThreadPoolExecutor executor;

    public ThreadPoolUtil(int maxSize, final String name) {
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, name + " #" + counter.getAndIncrement());
            }
        };
        executor = new ThreadPoolExecutor(maxSize, MAX_POOL_SIZE, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                factory);
    }

    /**
     * A null task is ignored instead of being passed to the executor.
     */
    public synchronized void execute(Runnable r) {
        if (r == null)
            return;
        executor.execute(r);
    }

}
