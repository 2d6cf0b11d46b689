/*
 * Runs each Runnable on its own KwThread and keeps at most five idle threads for reuse. execute
 * takes an idle thread from the pool stack or creates one, installs a handler that prints uncaught
 * exceptions, and dispatches the task. After a task finishes, the thread pushes itself back onto
 * the stack and waits until dispatch notifies it with the next task. It exits instead when five
 * threads are already parked. The JobType overload sends every type down the same path.
 */
package com.zenrevik.tskit.concurrent;

import android.os.Process;

public final class KwThreadPool {
    private KwThreadPool() {
    }

    public static enum JobType {
        NORMAL, NET, IMMEDIATELY
    };


    /**
     * Used as a LIFO stack of idle threads, with size counting filled slots from 0 to 5; the array
     * is also the lock guarding both.
     */
    private static KwThreadPool.KwThread[] pool;
    private static volatile int size;

    static {
        pool = new KwThread[5];
    }

    public static void execute(final JobType type, final Runnable r) {
        switch (type) {
            case NORMAL:
                break;
            case NET:
                break;
            case IMMEDIATELY:
                break;
            default:
                break;
        }

        execute(r);
    }

    public static void execute(final Runnable r) {
        KwThread t = obtainThread();

        // If the task throws, run exits through this handler, so that thread never returns to the
        // pool.
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
            	e.printStackTrace();
            	System.out.println("==Exception: " + e.getMessage());
            }
        });
        t.dispatch(r, Process.THREAD_PRIORITY_DEFAULT);
    }

    // Reuses an idle pooled thread if one is available, otherwise creates a new one
    private static KwThreadPool.KwThread obtainThread() {
        // The unlocked check is a fast path; size is rechecked under the lock because another
        // caller may have taken the last idle thread meanwhile.
        if (size == 0) {
            return new KwThread();
        } else {
            synchronized (pool) {
                if (size == 0) {
                    return new KwThread();
                } else {
                    size--;
                    KwThread t = pool[size];
                    pool[size] = null;
                    return t;
                }
            }
        }
    }




    private static final class KwThread extends Thread {



        private volatile Runnable r;
        private volatile int priority;
        private volatile boolean started;

        public void dispatch(final Runnable r, final int priority) {
            // The task and priority are written before start or notify, so the thread reads the
            // new task when it resumes.
            this.r = r;
            this.priority = priority;

            if (!started) {
                start();
                started = true;
            } else {
                synchronized (this) {
                    notify();
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                Process.setThreadPriority(priority);
                r.run();
                r = null;

                if (size < 5) {
                    // The thread holds its own monitor from the moment it pushes itself until wait
                    // releases it, so a dispatch that pops it cannot notify before it is waiting.
                    synchronized (this) {
                        synchronized (pool) {
                            if (size < 5) {
                                pool[size] = this;
                                size++;
                            } else {
                                started = false;
                                return;
                            }
                        }

                        try {
                            wait();
                        } catch (InterruptedException e) {
                            started = false;
                            return;
                        }
                    }
                } else {
                    started = false;
                    return;
                }

            }
        }
    }
}
