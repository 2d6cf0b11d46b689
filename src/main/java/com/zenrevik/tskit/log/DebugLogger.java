/*
 * Forwards each log level to android.util.Log and returns Log's int result, with no filtering of
 * its own. logThrowable converts a throwable into its printed stack trace and logs that text at
 * error level. Instances come from the static create factory.
 */
package com.zenrevik.tskit.log;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class DebugLogger
{
    private int level;
    protected boolean enabled;
    private final Object lock;
    private String tag;
    private static Map<String, DebugLogger> instances;
    
    private DebugLogger() {
        this.level = 4;
        this.enabled = true;
        this.lock = new Object();
        this.tag = null;
        this.level = 2;
    }
    
    /**
     * A null throwable logs an empty message, because getStackTrace returns "" for null.
     */
    public int logThrowable(final String tag, final Throwable t) {
        return this.error(tag, getStackTrace(t));
    }
    
    public int warn(final String tag, final String msg) {
        return Log.w(tag, msg);
    }
    
    public int debug(final String tag, final String msg) {
        return Log.d(tag, msg);
    }
    
    public int info(final String tag, final String msg) {
        return Log.i(tag, msg);
    }
    
    public int error(final String tag, final String msg) {
        return Log.e(tag, msg);
    }
    
    public int verbose(final String tag, final String msg) {
        return Log.v(tag, msg);
    }
    
    /**
     * Returns a new instance on every call, so callers that want one shared logger must keep the
     * instance themselves, as LogMgr does.
     */
    public static synchronized DebugLogger create() {
        return new DebugLogger();
    }
    
    public void enable() {
        this.enabled = true;
    }
    
    /**
     * Captures the same text printStackTrace would write to stderr, including causes, by printing
     * into an in-memory StringWriter.
     */
    public String getStackTrace(final Throwable t) {
        if (t == null) {
            return "";
        }
        final StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
