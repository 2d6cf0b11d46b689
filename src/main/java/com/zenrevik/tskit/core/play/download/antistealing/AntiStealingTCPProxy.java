/*
 * Sends a query over a plain TCP connection on port 80 to a host read from configuration, checks a
 * numeric key echoed back by the server, and reads a length-prefixed text reply. start stores the
 * query and queues run on a network thread pool, and run then connects, writes four lines, and
 * parses the answer. Every outcome goes through reportError or reportSuccess, which post to the
 * handler's thread, notify the listener set in the constructor with the stored query, and then
 * close the socket and drop the listener.
 */
package com.zenrevik.tskit.core.play.download.antistealing;

import android.text.TextUtils;

import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.messagemgr.ThreadMessageHandler;
import com.zenrevik.tskit.global.DeviceInfo;
import com.zenrevik.tskit.log.LogMgr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Random;

public final class AntiStealingTCPProxy implements Runnable {
	public interface OnFinishedListener {
		void onAntiStealingTCPProxyFinished(String query, boolean success,
				String result, int errorType, String errMsg);
	}

	private Socket socket;
	private OnFinishedListener listener;
	private ThreadMessageHandler handler;
	private String requestParam;

	public AntiStealingTCPProxy(ThreadMessageHandler handler,
								OnFinishedListener listener) {
		this.handler = handler;
		this.listener = listener;
	}

	/**
	 * Error types follow the stage that failed in run: 1 connect, 2 stream setup, 3 sending, 4
	 * reading or parsing the reply, 5 empty result.
	 */
	private void reportError(final int errorType, final String errMsg) {
		MessageManager.getInstance().asyncRun(handler.getHandler(),
                new MessageManager.Runner() {
                    @Override
                    public void call() {
                        if (listener != null) {
							listener.onAntiStealingTCPProxyFinished(
									requestParam, false, null, errorType,
									errMsg);
						}
						close();
                    }
                });
	}

	private void reportSuccess(final String result) {
		MessageManager.getInstance().asyncRun(handler.getHandler(),
                new MessageManager.Runner() {
                    @Override
                    public void call() {
                        if (listener != null)
                        {
                            listener.onAntiStealingTCPProxyFinished(
                                    requestParam, true, result,
                                    0, "");
                        }
                        close();
                    }
                });
	}

	/**
	 * Close errors are swallowed, and clearing the listener means any later report skips the
	 * callback.
	 */
	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
		listener = null;
	}

	/**
	 * Only the query is kept here; run executes later on a thread of the NET job type.
	 */
	public void start(String query, OnFinishedListener listener) {
		this.requestParam = query;
		KwThreadPool.execute(KwThreadPool.JobType.NET, this);
	}

	@Override
	public void run() {
        String host = ConfMgr.getString("appconfig", "kwudpdnsserver", "203.0.113.10");

		BufferedReader input = null;
		PrintWriter output = null;
		try {
			socket = new Socket(host, 80);
		} catch (IOException e) {
			reportError(1, e.toString());
			return;
		}

		try {
			input = new BufferedReader(new InputStreamReader(
                    socket.getInputStream()));
			output = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    socket.getOutputStream())), true);
		} catch (Exception e) {
			if (input != null) {
				try {
					input.close();
				} catch (Exception ee) {
				}
			}
            LogMgr.logThrowable("AntiStealingTCPProxy",e);
			reportError(2, e.toString());
			return;
		}

		// A key in 0..99999, seeded from the current time, which the server must echo back in
		// encoded form.
		int key = 0;
		try {
			key = (new Random(System.currentTimeMillis())).nextInt(100000);
			String sendString = requestParam;
			output.println(""+key);
			output.println(sendString);
			output.println(DeviceInfo.testTag);
			output.println("antistealing");
			output.flush();
		} catch (Exception e) {
			try {
				input.close();
				output.close();
			} catch (Exception ee) {
			}
			LogMgr.logThrowable("AntiStealingTCPProxy",e);
			reportError(3, e.toString());
			return;
		}

		String result = "";
		try {
			String tmpString = input.readLine();
			if (tmpString == null)
				throw new Exception("nodata");
			// The first reply line must begin with "ok"; a null line means the server closed
			// without answering.
			if (tmpString.indexOf("ok") != 0) {
				throw new Exception("not ok");
			}

			tmpString = input.readLine();
			if (tmpString == null)
				throw new Exception("no key1");
			// the server answers with key * 2 + request length
			int sumKey = Integer.parseInt(tmpString);
			// For example, key 500 and a 10-character query give 1010 from the server, and (1010 -
			// 10) / 2 = 500 matches.
			int outputKey = (sumKey - requestParam.length()) / 2;
			if (key != outputKey)
				throw new Exception("inputKey = " + key + " outputKey = "
						+ outputKey);

			tmpString = input.readLine();
			if (tmpString == null)
				throw new Exception("no key2");
			// The third line carries sumKey plus the payload length, so 1052 after a sumKey of
			// 1010 means 42 characters follow.
			int retLen = ((Integer.parseInt(tmpString)) - sumKey);

			if (retLen <= 0)
				throw new Exception("retLen<=0");
			StringBuilder received = new StringBuilder();
			// The buffer is capped at 8192 chars; the loop stops after retLen chars or when read
			// returns end of stream, so a shorter non-empty reply is still accepted.
			char[] tmpArray = new char[Math.min(retLen, 8192)];
			int num;
			while (received.length() < retLen
					&& (num = input.read(tmpArray, 0,
							Math.min(tmpArray.length, retLen - received.length()))) > 0) {
				received.append(tmpArray, 0, num);
			}
			if (received.length() == 0)
				throw new Exception("no result");

			result = received.toString();

		} catch (Throwable e) {
			LogMgr.logThrowable("AntiStealingTCPProxy",e);
			reportError(4, e.toString());
			return;
		} finally {
			try {
				input.close();
				output.close();
			} catch (Exception e) {
			}
		}

		if (TextUtils.isEmpty(result))
			reportError(5, "result empty");
		else
			reportSuccess(result);
	}

}
