/*
 * Static logging facade. Debug output goes through one DebugLogger, created lazily the first time
 * setEnabled(true) is called. Each message gets a caller-info prefix and a fixed suffix, and is
 * dropped when logging is off or the tag or text is empty. Server reporting and the isEnabled
 * query go to a single LogMgrImpl, which init starts once.
 */
package com.zenrevik.tskit.log;

import android.text.TextUtils;

import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.utils.Utils;

public final class LogMgr {
	/**
	 * Gates every log method. Turning it off keeps the logger but silences it.
	 */
	private volatile static boolean enabled = false;
	private volatile static boolean active = true;

	private volatile static int logLevel = 3;
	private static DebugLogger logger;
	private static LogMgrImpl impl = new LogMgrImpl();
	private static boolean inited = false;

	private LogMgr() {
	}

	/**
	 * Always uses the fixed tag "DemoException", whatever the caller is.
	 */
	public final static synchronized void logException(Exception e) {

		if (enabled && logger != null) {
			logger.logThrowable("DemoException", e);
		}
	}

	public final static void logVerbose(String q, String s) {

		if (!enabled || logger == null || TextUtils.isEmpty(q) || TextUtils.isEmpty(s)) {
			return;
		}
		// Locks on the tag String object itself, so only calls that pass the same String instance
		// are serialized.
		synchronized (q) {
			logger.verbose(q, getPrefix() + s + "->DemoPlayer(demo-ts-car-test1.1.0.0)");
		}
	}


	public final static void logThrowable(String q, Throwable t) {

		if (!enabled || logger == null || TextUtils.isEmpty(q)) {
			return;
		}
		synchronized (q) {
			// The tag is prefixed with "DemoMusic". A null throwable logs an empty message.
			logger.logThrowable("DemoMusic" + q, t);
		}
	}

	private final static String getPrefix() {
		return Utils.getCallerInfo();
	}
	/**
	 * The logger is created only on the first enable and is reused after later disable and enable
	 * cycles.
	 */
	public final static synchronized void setEnabled(boolean enabled) {

		LogMgr.enabled = enabled;

		if (LogMgr.enabled && logger == null) {
			logger = DebugLogger.create();
			logger.enable();
		}
	}
	public final static void logDebug(String q, String s) {

		if (!enabled || logger == null || TextUtils.isEmpty(q) || TextUtils.isEmpty(s)) {
			return;
		}
		synchronized (q) {
			logger.debug(q, getPrefix() + s + "->DemoPlayer(demo-ts-car-test1.1.0.0)");
		}
	}


	/**
	 * Reports LogMgrImpl's state, not the enabled flag that gates the log methods above.
	 */
	public static boolean isEnabled() {
		return getImpl().isEnabled();
	}
	/**
	 * Returns false without calling LogMgrImpl when no network is connected.
	 */
	public static boolean sendLogToServer(String type, String data, int errCode) {
		if (!NetworkStateUtil.isConnected())
			return false;

		return getImpl().logRealMsg(type, data, errCode);
	}

	private final static synchronized LogMgrImpl getImpl() {

		return impl;
	}

	/**
	 * Calls impl.start only on the first call.
	 */
	public final static void init() {
		if (!inited) {
			impl.start();
			// Set only after start returns, so if start throws, the next init call tries again.
			inited = true;
		}
	}
	public final static void logWarn(String q, String s) {

		if (!enabled || logger == null || TextUtils.isEmpty(q) || TextUtils.isEmpty(s)) {
			return;
		}
		synchronized (q) {
			logger.warn(q, getPrefix() + s + "->DemoPlayer(demo-ts-car-test1.1.0.0)");
		}
	}
	public final static void logInfo(String q, String s) {

		if (!enabled || logger == null || TextUtils.isEmpty(q) || TextUtils.isEmpty(s)) {
			return;
		}
		synchronized (q) {
			logger.info(q, getPrefix() + s + "->DemoPlayer(demo-ts-car-test1.1.0.0)");
		}
	}
	public final static void logError(String q, String s) {

		if (!enabled || logger == null || TextUtils.isEmpty(q) || TextUtils.isEmpty(s)) {
			return;
		}
		synchronized (q) {
			logger.error(q, getPrefix() + s + "->DemoPlayer(demo-ts-car-test1.1.0.0)");
		}
	}

	// Short names used by callers for the log* methods above.
	public final static void v(String q, String s) {
		logVerbose(q, s);
	}
	public final static void d(String q, String s) {
		logDebug(q, s);
	}
	public final static void debug(String q, String s) {
		logDebug(q, s);
	}
	public final static void log(String q, String s) {
		logDebug(q, s);
	}
	public final static void i(String q, String s) {
		logInfo(q, s);
	}
	public final static void info(String q, String s) {
		logInfo(q, s);
	}
	public final static void w(String q, String s) {
		logWarn(q, s);
	}
	public final static void e(String q, String s) {
		logError(q, s);
	}
	public final static void error(String q, String s) {
		logError(q, s);
	}
	/**
	 * Routes to logException, which uses the fixed "DemoException" tag.
	 */
	public final static void e(Exception e) {
		logException(e);
	}
}
