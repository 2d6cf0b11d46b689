/*
 * Posts Runner tasks to the main looper or to a given Handler, and keeps one observer list per
 * MessageID, notified observer by observer through a Caller. Observer changes and notifications
 * called off the main thread are redirected to it: attach and detach are posted and return at
 * once, while syncNotify blocks its caller until the main thread is done. During a notification
 * ProcessingNotifyStack holds the loop's position and count, and attach and detach report each
 * list change to it so that loop can adjust. Many public methods are aliases that only forward to
 * asyncRun, runOnMainThread, attachMessage, detachMessage or syncNotify.
 */
package com.zenrevik.tskit.core.messagemgr;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * 消息管理器:<br>
 * 1. 把任务(Runner)投递到主线程或指定Handler所在线程执行<br>
 * 2. 按MessageID管理观察者，并在主线程上逐个通知<br>
 * Observer lists are only read and changed on the main thread; calls from other threads are
 * handed to it, so ProcessingNotifyStack (which is not thread-safe) only sees the main thread.
 */
public final class MessageManager {

    /**
     * 任务，在投递到的线程上执行call()；也是Runnable，可直接交给线程池
     */
    public abstract static class Runner implements Runnable {
        public abstract void call();

        @Override
        public void run() {
            // run lets a Runner be handed to Handler.post or an executor, while subclasses put the
            // work in call.
            call();
        }
    }

    /**
     * 通知，每个观察者调用一次call()，调用前ob被设为该观察者
     */
    public abstract static class Caller<T extends IObserverBase> {
        /**
         * Assigned before each call and left pointing at the last observer notified.
         */
        public T ob;

        public abstract void call();
    }

    /**
     * Created when the class loads; the Handler is given the main looper explicitly, so the
     * loading thread does not matter.
     */
    private static final MessageManager instance = new MessageManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One list per MessageID, indexed by ordinal; an observer is appended at the end.
     */
    private final ArrayList<ArrayList<IObserverBase>> observers = new ArrayList<ArrayList<IObserverBase>>();

    private MessageManager() {
        // One empty list per enum constant, so observers.get(id.ordinal()) finds a list for every
        // id.
        for (int i = 0; i < MessageID.values().length; i++) {
            observers.add(new ArrayList<IObserverBase>());
        }
    }

    public static MessageManager getInstance() {
        return instance;
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /* ---------------------------------- 任务 ---------------------------------- */

    /**
     * 投递到主线程，稍后执行
     */
    public void asyncRun(Runner runner) {
        // Posts even from the main thread, so the runner runs after the current message returns.
        mainHandler.post(runner);
    }

    /**
     * 延迟delayMs毫秒后在主线程执行
     */
    public void asyncRun(long delayMs, Runner runner) {
        mainHandler.postDelayed(runner, delayMs);
    }

    /**
     * 投递到指定Handler所在线程
     */
    public void asyncRun(Handler handler, Runner runner) {
        handler.post(runner);
    }

    public void asyncRunOnHandler(Handler handler, Runner runner) {
        asyncRun(handler, runner);
    }

    public void asyncRunDelayed(long delayMs, Runner runner) {
        asyncRun(delayMs, runner);
    }

    public void post(Runner runner) {
        asyncRun(runner);
    }

    public void postDelayed(long delayMs, Runner runner) {
        asyncRun(delayMs, runner);
    }

    public void runDelayed(long delayMs, Runner runner) {
        asyncRun(delayMs, runner);
    }

    /**
     * 在主线程上立即执行，其它线程则投递到主线程
     */
    public void runOnMainThread(Runner runner) {
        if (isMainThread()) {
            // Inline on the main thread, so the runner has finished on return; from other threads
            // this returns before it runs.
            runner.call();
        } else {
            asyncRun(runner);
        }
    }

    public void run(Runner runner) {
        runOnMainThread(runner);
    }

    public void execute(Runner runner) {
        runOnMainThread(runner);
    }

    /**
     * 在主线程上执行并等待完成；已在主线程时直接执行
     */
    public void syncRun(final Runner runner) {
        if (isMainThread()) {
            runner.call();
            return;
        }
        // countDown sits in finally, so an exception thrown by call still releases the waiting
        // thread.
        final CountDownLatch done = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runner.call();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt the wait ends early while the runner may still run later; the flag is
            // set again for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /* --------------------------------- 观察者 --------------------------------- */

    /**
     * 注册观察者，同一观察者只注册一次。正在通知同一消息时，新观察者也会收到本次通知
     */
    public void attachMessage(final MessageID id, final IObserverBase observer) {
        if (!isMainThread()) {
            // Posted, so on a background thread the observer is not yet registered when this
            // returns.
            asyncRun(new Runner() {
                @Override
                public void call() {
                    attachMessage(id, observer);
                }
            });
            return;
        }
        ArrayList<IObserverBase> list = observers.get(id.ordinal());
        if (list.contains(observer)) {
            return;
        }
        list.add(observer);
        // Reports that the list grew by one at its end, so an active notification of this id can
        // reach the new observer.
        ProcessingNotifyStack.incrementCount(id.ordinal());
    }

    /**
     * 注销观察者；正在进行的通知会跳过它而不漏掉其它观察者
     */
    public void detachMessage(final MessageID id, final IObserverBase observer) {
        if (!isMainThread()) {
            asyncRun(new Runner() {
                @Override
                public void call() {
                    detachMessage(id, observer);
                }
            });
            return;
        }
        ArrayList<IObserverBase> list = observers.get(id.ordinal());
        // indexOf finds the first equal observer; attachMessage admits no duplicates, so there is
        // at most one.
        int position = list.indexOf(observer);
        if (position < 0) {
            return;
        }
        list.remove(position);
        // Passes the removed index so an active loop over this list can shift its position and
        // count.
        ProcessingNotifyStack.decrementCount(id.ordinal(), position);
    }

    public void addObserver(MessageID id, IObserverBase observer) {
        attachMessage(id, observer);
    }

    public void removeObserver(MessageID id, IObserverBase observer) {
        detachMessage(id, observer);
    }

    /* ---------------------------------- 通知 ---------------------------------- */

    /**
     * 同步通知：返回时所有观察者都已调用。在主线程上直接逐个调用，其它线程则在主线程上执行并等待
     */
    @SuppressWarnings("unchecked")
    public <T extends IObserverBase> void syncNotify(final MessageID id, final Caller<T> caller) {
        if (!isMainThread()) {
            syncRun(new Runner() {
                @Override
                public void call() {
                    syncNotify(id, caller);
                }
            });
            return;
        }
        ArrayList<IObserverBase> list = observers.get(id.ordinal());
        // An empty list returns before anything is pushed, so no stack entry needs popping.
        if (list.isEmpty()) {
            return;
        }
        // position and count are adjusted by attach/detach during the calls below
        ProcessingNotifyStack.ProcessingItem item = ProcessingNotifyStack.push(id.ordinal(), list.size());
        try {
            // The bounds come from item on every pass, not from list.size(); with 3 observers and
            // one attached during the second call, count becomes 4 and the new one is called
            // fourth.
            for (; item.position < item.count; item.position++) {
                caller.ob = (T) list.get(item.position);
                caller.call();
            }
        } finally {
            // Popping in finally keeps the stack balanced when an observer throws.
            ProcessingNotifyStack.pop();
        }
    }

    public <T extends IObserverBase> void notifyObservers(MessageID id, Caller<T> caller) {
        syncNotify(id, caller);
    }

    /**
     * 异步通知：投递到主线程后再逐个通知观察者
     */
    public <T extends IObserverBase> void asyncNotify(final MessageID id, final Caller<T> caller) {
        // Posted even from the main thread, so observers are called only after the current message
        // returns.
        asyncRun(new Runner() {
            @Override
            public void call() {
                syncNotify(id, caller);
            }
        });
    }

    public <T extends IObserverBase> void asyncNotifyDelayed(final MessageID id, long delayMs, final Caller<T> caller) {
        asyncRun(delayMs, new Runner() {
            @Override
            public void call() {
                syncNotify(id, caller);
            }
        });
    }
}
