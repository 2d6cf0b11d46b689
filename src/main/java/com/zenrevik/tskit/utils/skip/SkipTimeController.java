/*
 * Stores a start and end time per id and looks them up again, backed by AppSPUtils. applySkipTime
 * records a mode per id and writes the times into the SkipAdTimeSp file, either under the id's own
 * keys for mode 0 or under global keys for mode 1. getStartTime and getEndTime read the id's mode,
 * which defaults to 1, and choose their keys to match.
 */
package com.zenrevik.tskit.utils.skip;

public class SkipTimeController implements ISkipTimeControl {
    private static SkipTimeController instance;
    private static String endSuffix = "_end";

    private SkipTimeController() {
    }

    public static SkipTimeController getInstance() {
        if (instance == null) {
            instance = new SkipTimeController();
        }
        return instance;
    }

    private void saveSkipMode(long mid, int type) {
        AppSPUtils.putInt(mid + "", type);
    }

    private int getSkipMode(long mid) {
        return AppSPUtils.getDefaultInt(mid + "", 1);
    }

    // type 0 uses times stored per id, type 1 uses the global times
    public long getStartTime(long mid) {
        int type = getSkipMode(mid);
        long time = 0;
        if (type == 0) {
            // An id in mode 0 with no stored start falls back to the global start, and then to 0.
            time = AppSPUtils.getLong("SkipAdTimeSp", mid + "", AppSPUtils.getLong("SkipAdTimeSp", "globle_skip_start_time", 0));
        } else if (type == 1) {
            time = AppSPUtils.getLong("SkipAdTimeSp", "globle_skip_start_time", 0);
        }
        return time;
    }

    public void applySkipTime(int type, long mid, long startTime, long endTime) {
        // Ids of 0 or less get no stored mode, though the global apply-mode key is still written.
        if (mid > 0) {
            saveSkipMode(mid, type);
        }
        AppSPUtils.putInt("skipAdTimeApplyMode", type);
        if (type == 0) {
            AppSPUtils.putLong("SkipAdTimeSp", mid + "", startTime);
            AppSPUtils.putLong("SkipAdTimeSp", mid + endSuffix, endTime);
        } else if (type == 1) {
            // Switching to global mode wipes the whole SkipAdTimeSp file first, which drops every
            // per-id time.
            AppSPUtils.clearPreferences("SkipAdTimeSp");
            AppSPUtils.putLong("SkipAdTimeSp", "globle_skip_start_time", startTime);
            AppSPUtils.putLong("SkipAdTimeSp", "globle_skip_end_time", endTime);
        }
    }

    public long getSkipStart(long mid) {
        return getStartTime(mid);
    }

    public long getSkipEnd(long mid) {
        return getEndTime(mid);
    }

    public long getEndTime(long mid) {
        int type = getSkipMode(mid);
        long time = 0;
        if (type == 0) {
            // Per-id end keys carry the "_end" suffix so they don't clash with the start key of
            // the same id; for example, id 42 uses "42" and "42_end".
            time = AppSPUtils.getLong("SkipAdTimeSp", mid + endSuffix, AppSPUtils.getLong("SkipAdTimeSp", "globle_skip_end_time", 0));
        } else if (type == 1) {
            time = AppSPUtils.getLong("SkipAdTimeSp", "globle_skip_end_time", 0);
        }
        return time;
    }
}
