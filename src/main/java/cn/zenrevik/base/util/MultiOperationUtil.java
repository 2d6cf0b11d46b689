/*
 * Debounces repeated operations by remembering when each was last allowed. CanExcute tracks each
 * operation by the hash code of its name on the monotonic elapsedRealtime clock, while
 * isCanToClick keeps one shared timestamp on wall-clock time; both use a 500 ms window by default.
 */
package cn.zenrevik.base.util;

import android.os.SystemClock;

import java.util.Dictionary;
import java.util.Hashtable;

public class MultiOperationUtil {
    static private long Threshold = 500;

    private static long mLastClickTime = -1;

    static private Dictionary<Integer, Long> _opDic = new Hashtable<Integer, Long>();

    public static Boolean CanExcute(String opName) {
        return CanExcute(opName, Threshold);
    }

    public static Boolean CanExcute(String opName, long threshold) {
        int key = opName.hashCode();
        long currentTime = SystemClock.elapsedRealtime();
        // Refuses only when a last time is stored and lies 0 to threshold-1 ms back, e.g. with 500
        // ms a call 300 ms after the last allowed one returns false and keeps the stored time;
        // names with equal hash codes share one entry.
        if (_opDic.get(key) != null && currentTime - _opDic.get(key) >= 0
                && currentTime - _opDic.get(key) < threshold) {
            return false;
        }

        _opDic.put(key, currentTime);

        return true;
    }

    public static final boolean isCanToClick() {
        long currentTime = System.currentTimeMillis();
        // Math.abs makes a clock set back by more than the threshold count as elapsed time, and
        // the -1 starting value lets the first call pass.
        if (Math.abs(currentTime - mLastClickTime) > Threshold) {
            mLastClickTime = currentTime;
            return true;
        }
        return false;
    }
}
