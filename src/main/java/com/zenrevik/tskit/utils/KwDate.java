package com.zenrevik.tskit.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 对{@link java.util.Date}的封装
 *
 */
public class KwDate extends Date {

    private SimpleDateFormat formatter = null;

    /**
     * Instantiates a new date.
     */
    public KwDate() {
        super();
    }

    /**
     * Instantiates a new date.
     *
     * @param date the date
     */
    public KwDate(long date) {
        super(date);
    }

    /**
     * Instantiates a new date.
     *
     * @param datetime the datetime
     */
    public KwDate(String datetime) {
        parseDateTime(datetime);
    }

    public static final String  formatSecondsAsDate(long seconds) {
        Date time = new Date(seconds * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return formatter.format(time);
    }

    /**
     * 按照指定的秒数增加当前时间.
     *
     * @param seconds the seconds
     *
     * @return the kw date
     */
    public final KwDate addSeconds(int seconds) {
        setTime(this.getTime() + seconds * 1000L);
        return this;
    }

    /**
     * 按照指定的乘数增加当前时间.
     *
     * @param count      the count
     * @param multiplier the multiplier
     *
     * @return the kw date
     */
    public final KwDate addScaledSeconds(int count, int multiplier) {
        addSeconds(count * multiplier);
        return this;
    }

    /**
     * 格式化日期为yyyy-MM-dd HH:mm:ss格式.
     *
     * @return the string
     */
    public final String formatDateTime() {
        return formatWithPattern("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 按指定的格式化串输出.
     *
     * @param pattern the pattern
     *
     * @return the string
     */
    public final String formatWithPattern(String pattern) {
        if (formatter == null) {
            formatter = new SimpleDateFormat(pattern, Locale.CHINA);
        } else {
            formatter.applyPattern(pattern);
        }
        return formatter.format(this);
    }

    /**
     * 按指定的格式化串解析字符串时间.
     *
     * @param datetime the datetime
     * @param pattern  the pattern
     *
     * @return true, if parses the with pattern
     */
    public final boolean parseWithPattern(String datetime, String pattern) {
        try {
            if (formatter == null) {
                formatter = new SimpleDateFormat(pattern, Locale.CHINA);
            } else {
                formatter.applyPattern(pattern);
            }
            Date _t = formatter.parse(datetime);
            setTime(_t.getTime());
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 将当前日期格式化为yyyy-MM-dd格式.
     *
     * @return the string
     */
    public final String formatDate() {
        return formatWithPattern("yyyy-MM-dd");
    }

    /**
     * 将时长格式化为mm:ss格式
     */
    public final String formatDuration(long duration){
        long totalSeconds = duration / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * 根据指定的时间串格式化串解析日期时间.按照yyyy-MM-dd
     * HH:mm:ss和yyyy-MM-dd格式的日期解析到当前日期.
     *
     * @param datetime the datetime
     *
     * @return true, if parses the date time
     */
    public final boolean parseDateTime(String datetime) {
        if (TextUtils.isEmpty(datetime)) {
            return false;
        }

        return parseWithPattern(datetime, datetime.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }
}
