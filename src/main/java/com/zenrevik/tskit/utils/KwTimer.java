/*
 * Runs periodic callbacks on the thread that starts them, driven by one Handler per thread that
 * posts itself a message every 50 ms. start and startRepeating register the timer with that
 * thread's TimerHelper, which wraps it in a TimingItem; each tick subtracts the wall-clock time
 * elapsed and calls fire once the remaining time is within 25 ms. fire counts ticks, counts down
 * an optional repeat limit and notifies the Listener. Stopping detaches the timer from its item,
 * which is dropped on the next tick where it comes due, and after 200 idle ticks the helper stops
 * posting and clears itself from the ThreadLocal.
 */
package com.zenrevik.tskit.utils;

import android.os.Handler;
import android.os.Message;

import com.zenrevik.tskit.log.LogMgr;

import java.util.ArrayList;
import java.util.Iterator;

public final class KwTimer
{
    public static interface Listener
    {
        void onTimer(KwTimer timer);
    }

    /**
     * One instance per thread via the ThreadLocal; the no-argument Handler constructor binds to
     * the current thread's Looper, so timers must be started on a thread that has one.
     */
    private static class TimerHelper extends Handler
    {
        private static ThreadLocal<TimerHelper> instances = new ThreadLocal<TimerHelper>();
        private ArrayList<TimingItem> timers = new ArrayList();
        /**
         * Items added while dispatchTick is iterating go here instead, avoiding concurrent
         * modification of timers, and are merged at the end of the dispatch.
         */
        private ArrayList<TimingItem> pendingTimers = new ArrayList();
        /**
         * Counts consecutive ticks with no active timers; reset whenever a timer is added.
         */
        private int idleTicks;
        private boolean dispatching;
        private boolean scheduled;
        /**
         * Incremented per added item and decremented only when a detached item is removed during
         * dispatch or a pending item is removed directly.
         */
        private int activeCount;

        private static class TimingItem
        {
            public int intervalMs;
            public int remainingMs;
            public long lastTickTime;
            public KwTimer timer;
        }

        private TimerHelper()
        {
        }

        private void dispatchTick()
        {
            dispatching = true;
            long currentTime;
            for(Iterator it = timers.iterator(); it.hasNext();)
            {
                TimingItem item=(TimingItem)it.next();
                currentTime=System.currentTimeMillis();
                // E.g. interval 100 with 52 ms elapsed leaves 48, above 25 so skipped; after 51
                // more ms it is -3, so it fires and resets to 100, giving roughly 50 ms
                // resolution.
                item.remainingMs=(int)((long)item.remainingMs-(currentTime-item.lastTickTime));
                item.lastTickTime=currentTime;
                // 25 ms is half the tick, so a timer fires on the tick nearest its due time rather
                // than one tick late.
                if(item.remainingMs>25)
                {
                    continue;
                }
                item.remainingMs = item.intervalMs;
                if(item.timer!=null)
                {
                    item.timer.fire();
                    continue;
                }else
                {
                    // Detached items are removed only when they come due, so activeCount stays
                    // raised until then.
                    it.remove();
                    activeCount--;
                }
                
            }
            if(pendingTimers.size()>0)
            {
                timers.addAll(pendingTimers);
                pendingTimers.clear();
            }
            dispatching = false;
        }

        public static void register(KwTimer timer)
        {
            getInstance().add(timer);
        }

        private void add(KwTimer timer)
        {
            timer.running = true;
            TimingItem timingItem = new TimingItem();
            timingItem.timer = timer;
            timingItem.intervalMs = timer.period;
            timingItem.remainingMs = timer.period;
            timingItem.lastTickTime = System.currentTimeMillis();
            // Covers a listener starting a timer from inside onTimer while timers is being
            // iterated.
            if(dispatching)
                pendingTimers.add(timingItem);
             else
                timers.add(timingItem);
            activeCount++;
            idleTicks = 0;
            LogMgr.logInfo("KwTimer", "add timer,total:" + activeCount);
            // Ensures only one chain of delayed messages runs per helper.
            if(!scheduled)
            {
                scheduled = true;
                sendEmptyMessageDelayed(1001, 50L);
            }
        }

        private static TimerHelper getInstance()
        {
            TimerHelper helper;
            if(instances==null)
            {
                instances = new ThreadLocal<TimerHelper>();
            }
            helper = instances.get();
            if(helper ==null)
            {
                helper = new TimerHelper();
                instances.set(helper);
            }
            return helper;
        }

        public static void unregister(KwTimer timer)
        {
            getInstance().removeTimer(timer);
        }

        /**
         * Items in timers are only marked by nulling their timer, because dispatchTick may be
         * iterating that list; pending items are not iterated and are removed at once.
         */
        private void removeTimer(KwTimer timer)
        {
            LogMgr.logInfo("KwTimer", "remove timer,total:" + (activeCount-1));
            timer.running = false;
            for(TimingItem item : timers)
            {
                if(item.timer == timer)
                {
                    item.timer = null;
                    return;
                }
            }
            for(TimingItem item : pendingTimers)
            {
                if(item.timer == timer)
                {
                    pendingTimers.remove(item);
                    activeCount--;
                    break;
                }
            }
        }

        @Override
	public void handleMessage(Message msg)
        {
            if(msg.what != 1001)
                return;
            dispatchTick();
            if(activeCount>0)
            {
                sendEmptyMessageDelayed(1001, 50L);
            }else
            {
                // Keeps polling for 200 idle ticks, about 10 seconds at 50 ms, before tearing
                // down; a later register then builds a fresh helper through getInstance.
                if(idleTicks<200)
                {
                    sendEmptyMessageDelayed(1001, 50L);
                    idleTicks = idleTicks + 1;
                }else
                {
                    scheduled = false;
                    timers.clear();
                    instances.remove();
                    LogMgr.logInfo("KwTimer", "KwTimer threadLocal removed");
                }
            }
        }
    }

    private Listener listener;
    private int period;
    private long startTime;
    private int tickCount;
    private boolean running;
    private long threadId;
    /**
     * -1, or any value not above 0, means repeat without limit.
     */
    private int remainingRepeats;

    public KwTimer(Listener timerListener)
    {
        threadId = -1L;
        remainingRepeats = -1;
        listener = timerListener;
        threadId = Thread.currentThread().getId();
    }

    /**
     * When the countdown reaches 0 the timer unregisters but still notifies the listener for that
     * tick, so startRepeating(100, 3) calls onTimer three times.
     */
    private void fire()
    {
        if(remainingRepeats>0)
        {
            remainingRepeats--;
            if(remainingRepeats == 0)
            {
                LogMgr.logInfo("KwTimer", "auto stop");
                TimerHelper.unregister(this);
            }
        }
        tickCount++;
        if(listener != null)
        {
            listener.onTimer(this);
            return;
        }
    }

    public void stop()
    {
        if(!running)
            return;
        LogMgr.logInfo("KwTimer", "stop");
        TimerHelper.unregister(this);
    }

    /**
     * Period in milliseconds, repeating without limit.
     */
    public void start(int i)
    {
        startRepeating(i, -1);
    }

    /**
     * Ignored while already running; j of 0 or below never counts down, so it also repeats without
     * limit.
     */
    public void startRepeating(int i, int j)
    {
        if(running)
            return;
        period = i;
        startTime = System.currentTimeMillis();
        remainingRepeats = j;
        tickCount = 0;
        TimerHelper.register(this);
        LogMgr.logInfo("KwTimer", "start");
    }

    public void setListener(Listener timerListener)
    {
        listener = timerListener;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * Measured from the most recent start, even after the timer has stopped.
     */
    public long getElapsedTime()
    {
        return System.currentTimeMillis() - startTime;
    }
}
