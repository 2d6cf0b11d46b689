/*
 * Uploads logs over HTTP on two paths. Real-time records are queued by enqueueLog as messages to a
 * dedicated Looper thread, which posts each one Base64-encoded to a real-time URL and reports the
 * outcome to OBSERVER_LOGSENDER observers through onLogSendResult. Whole client log files go
 * through sendClientLogAsync on the NET thread pool, are deflate-compressed and posted, and the
 * outcome is reported through onLogSent. start() must run before enqueueLog, which refuses records
 * until the thread's handler exists.
 */
package com.zenrevik.tskit.log;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.ILogSenderObserver;
import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.utils.UrlManagerUtils;
import com.zenrevik.tskit.utils.crypt.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.Deflater;

public class LogSender {

	/**
	 * Reads at most 5 MiB (5,242,880 bytes) from the start of the file, so an 8 MiB file sends
	 * only its first 5 MiB; returns false for a missing or empty file, a read or compression
	 * error, or an empty compressed result.
	 */
	private static boolean sendClientLogFile(File clientLogFile) {
		if (!clientLogFile.exists() || clientLogFile.length() == 0) {
			return false;
		}
		// 发送日志
		int size = (int) clientLogFile.length();
		final int FILE_SIZE_LIMITATION = 5 * 1024 * 1024;
		size = Math.min(size, FILE_SIZE_LIMITATION);
		LogMgr.logDebug("LogSender", "[synSendClientLog] read size = " + size);

		FileInputStream input = null;
		byte payload[] = new byte[size];
		Deflater dfl = new Deflater(Deflater.DEFAULT_COMPRESSION);
		try {
			input = new FileInputStream(clientLogFile);
			input.read(payload);

			dfl.setInput(payload);
			dfl.finish();
			// Compressed bytes are collected in a separate stream and posted as an array of exactly
			// compressSize. A size of zero or less aborts the send.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Drains the deflater in 4 KiB chunks until all finished input has been written out.
			while (!dfl.finished()) {
				int n = dfl.deflate(buf);
				out.write(buf, 0, n);
			}
			int compressSize = out.size();
			LogMgr.logDebug("LogSender", "[synSendClientLog] after compress = " + compressSize);
			if (compressSize <= 0) {
				return false;
			}

			payload = out.toByteArray();
		} catch (Exception e) {
			LogMgr.logException(e);
			return false;
		} finally {
			// end() frees the deflater's native memory on every path, early returns included.
			dfl.end();
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		String url = UrlManagerUtils.getClientLogUrl();
		LogMgr.logDebug("LogSender", "[synSendClientLog] url: " + url);

		HttpSession session = new HttpSession();
		session.setTimeout(10000L);
		session.setFollowRedirects(true);
		// Posts the raw compressed bytes with a 10 second timeout, following redirects; the
		// result's success flag is returned.
		HttpResult result = session.post(url, payload);
		if(!result.isSuccess()){
			LogMgr.logDebug("LogSender", "[synSendClientLog] send client log failed! desc = " + result.url);
		}else{
			LogMgr.logDebug("LogSender", "[synSendClientLog] send client log success! data = " + result.getBodyText());
		}
		return result.isSuccess();
	}

	private static boolean sendRealtimeLogData(String logData, boolean isSecondDomain) {
		if (TextUtils.isEmpty(logData)) {
			return false;
		}

		String url;
		// Message type 1 is posted to the second real-time URL, type 2 to the primary one.
		if(isSecondDomain){
			url = UrlManagerUtils.getSecondRealtimeLogUrl();
		}else{
			url = UrlManagerUtils.getRealtimeLogUrl();
		}
		// The record is encoded as UTF-8 text through Base64Coder before posting.
		String sendData = Base64Coder.encodeWithKeyAndCharset(logData, "utf-8", null);
		LogMgr.logDebug("LogSender", "[synSendRealtimeLog] url: " + url);
		LogMgr.logDebug("LogSender", "[synSendRealtimeLog] data: " + logData);
		LogMgr.logDebug("LogSender", "[synSendRealtimeLog] sendData: " + sendData);

		HttpSession session = new HttpSession();
		session.setTimeout(10000L);
		session.setFollowRedirects(true);
		HttpResult result = session.post(url, sendData.getBytes());

			if (!result.isSuccess()) {
				LogMgr.logDebug("LogSender", "[synSendRealtimeLog] send realtime log failed! desc = " + result.url);
			} else {
				LogMgr.logDebug("LogSender", "[synSendRealtimeLog] send realtime log success! date = " + result.getBodyText());
			}

		return result.isSuccess();
	}

	@SuppressLint("HandlerLeak")
	private static class LogThread extends Thread {
		/**
		 * Both fields are volatile because run() sets them on the new thread while start() and
		 * getHandler() read them from other threads.
		 */
		private volatile Handler handler = null;
		private volatile boolean ready = false;
		
		public LogThread() {
			setName("LogThread");
		}
		
		public Handler getHandler() {
			return handler;
		}
		
		@Override
		public void run() {
			// The handler must be created after Looper.prepare on this thread so its messages are
			// handled here; ready is set only once it exists.
			Looper.prepare();
			handler = new Handler() {
				public void handleMessage(Message msg) {
					// Any failure is caught so one bad send cannot end the loop and stop later
					// records.
					try {
						switch (msg.what) {
						case 1:
						case 2:
							// Types 1 and 2 are both real-time records and differ only in target
							// URL; other types are ignored.
							final boolean success = sendRealtimeLogData((String)msg.obj, msg.what == 1);
							final String act = LogDef.extractActionName((String)msg.obj);
							MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_LOGSENDER, new MessageManager.Caller<ILogSenderObserver>() {
								public void call() {
									ob.onLogSendResult(success, act);
								}
							});
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			};

			ready = true;
			Looper.loop();
		}
		
		@Override
		public synchronized void start() {
			super.start();
			// Spins until run() has created the handler, so a caller returning from start can
			// enqueue at once.
			while (!ready) {
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private LogThread logThread = null;

	public synchronized void start() {
		// Creates the thread once and starts it only when it is not already running.
		if (null == logThread) {
			logThread = new LogThread();
		}
		if (!logThread.isAlive()) {
			logThread.start();
		}
	}

	public boolean sendClientLogAsync(final File fileClientLog) {
		KwThreadPool.execute(KwThreadPool.JobType.NET, new Runnable() {
			public void run() {
				final boolean success = sendClientLogFile(fileClientLog);
				MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_LOGSENDER, new MessageManager.Caller<ILogSenderObserver>() {
					public void call() {
						ob.onLogSent(success);
					}
				});
			}
		});
		// Always true: only the queuing is reported here, and the upload result comes through
		// onLogSent.
		return true;
	}

	public boolean enqueueLog(String logData, boolean isPriority) {
		// Records are refused before start has run.
		if (logThread == null || logThread.getHandler() == null) {
			return false;
		}

		try { 
			Message msg = Message.obtain();
	        // isPriority selects type 1, the second-domain URL; otherwise type 2, the primary URL.
	        msg.what = isPriority ? 1 : 2;
	        msg.obj = logData;
	        logThread.getHandler().sendMessage(msg);
	        return true;
		} catch (Exception e) {
			LogMgr.logException(e);
			return false;
		}
	}
}
