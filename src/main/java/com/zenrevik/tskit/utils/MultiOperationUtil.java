/*
 * Rate-limits repeated actions per key: tryAcquire returns true only when at least intervalMs has
 * passed since the last accepted call for the key's hash code, and records the current time only
 * on success.
 */
package com.zenrevik.tskit.utils;

import java.util.Dictionary;
import java.util.Hashtable;

public class MultiOperationUtil
{
    private static long defaultIntervalMs=500L;
    private static Dictionary<Integer, Long> lastCallTimes = new Hashtable<Integer, Long>();

    public MultiOperationUtil()
    {
    }

    public static Boolean tryAcquire(String key, long intervalMs)
    {
        int k=key.hashCode();
        long currentTime = System.currentTimeMillis();
        boolean result=false;
        // A negative difference, as when the clock moved backwards, is also accepted so the key
        // cannot stay blocked.
        if(lastCallTimes.get(k)==null||currentTime - lastCallTimes.get(k)<0||currentTime - lastCallTimes.get(k)>=intervalMs)
        {
            lastCallTimes.put(k, currentTime);
            result=true;
        }
        return result;
    }
   
}
