/*
 * Keeps a process-wide cache of the active network's state in static fields and updates it from
 * the system connectivity broadcast. init registers the single receiver instance and calls
 * refreshState, which reads ConnectivityManager and writes the connected, wifi, type, generation
 * and speed fields. The getters mostly return those cached values. onReceive refreshes on a pool
 * thread under stateLock and notifies app observers when the connected or wifi flag changed.
 */
package com.zenrevik.tskit.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IAppObserver;
import com.zenrevik.tskit.log.LogMgr;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 监听网络转换
 */
public class NetworkStateUtil extends BroadcastReceiver {
	private static final String TAG = "NetworkStateUtil";

	/**
	 * Set true only after registerReceiver succeeds and cleared by unregister, so repeated init
	 * calls register the receiver once.
	 */
	private static boolean registered = false;
	private static volatile int generation;
	private static volatile boolean wifiConnected;
	private static volatile int speedLevel;

	/**
	 * Indexed by the generation column of subtypeMap, so every generation value in that table must
	 * stay below this array's length.
	 */
	private static final String[] generationNames = { "UNKNOWN", "2G", "3G", "3G" };

	// network type: {generation, speedLevel}
	private static final int[][] subtypeMap = { { 0, 0 }, /* UNKNOWN */
	{ 1, 2 }, /* TelephonyManager.NETWORK_TYPE_GPRS */
	{ 1, 1 }, /* TelephonyManager.NETWORK_TYPE_EDGE */
	{ 2, 2 }, /* TelephonyManager.NETWORK_TYPE_UMTS */
	{ 1, 3 }, /* TelephonyManager.NETWORK_TYPE_CDMA */
	{ 2, 3 }, /* TelephonyManager.NETWORK_TYPE_EVDO_0 */
	{ 2, 3 }, /* TelephonyManager.NETWORK_TYPE_EVDO_A */
	{ 0, 0 }, /* TelephonyManager.NETWORK_TYPE_1xRTT */
	{ 2, 2 }, /* TelephonyManager.NETWORK_TYPE_HSDPA */
	{ 0, 0 }, /* TelephonyManager.NETWORK_TYPE_HSUPA */
	{ 0, 0 }, /* TelephonyManager.NETWORK_TYPE_HSPA */
	{ 0, 0 }, /* TelephonyManager.NETWORK_TYPE_IDEN */
	{ 2, 3 }, /* TelephonyManager.NETWORK_TYPE_EVDO_B */
	{ 2, 0 }, /* TelephonyManager.NETWORK_TYPE_LTE */
	{ 0, 0 }, /* TelephonyManager.NETWORK_TYPE_EHRPD */
	{ 0, 0 } /* TelephonyManager.NETWORK_TYPE_HSPAP */
	};

	/**
	 * The one instance that is registered and unregistered; it holds no state of its own, since
	 * all state is static.
	 */
	private static NetworkStateUtil receiver = new NetworkStateUtil();

	private static volatile Boolean connected = false;
	/**
	 * Used only in onReceive, where it keeps two broadcasts handled on pool threads from
	 * interleaving their before and after snapshots.
	 */
	private static final Object stateLock = new Object();
	private static volatile String networkTypeName = "UNKNOWN";
	private static volatile String networkName = "None";

	/**
	 * Builds both flags locally and publishes them at the end; no ConnectivityManager or no
	 * active network leaves the state disconnected. networkTypeName, networkName, generation and speedLevel are
	 * not reset and keep their last values.
	 */
	public static void refreshState(Context context) {
		LogMgr.logInfo(TAG, "getNetworkInfo");

		boolean conn = false;
		boolean wifi = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			LogMgr.logError(TAG, "connectivity is null");
			connected = false;
			wifiConnected = false;
			return;
		}
		NetworkInfo info = null;
		try {
			// A thrown exception is logged and leaves info null, which falls through to the
			// disconnected result below.
			info = connectivityManager.getActiveNetworkInfo();
		} catch (Exception e) {
			LogMgr.logError(TAG, "getActiveNetworkInfo exception: " + e);
			LogMgr.logError(TAG, "e");
		}
		LogMgr.logError(TAG, "info: " + info);
		if (info != null && info.isConnected() && info.isAvailable()) {
			conn = true;
			String strname = "UNKNOWN";
			// The system type name is stored first; for mobile subtypes found in the table,
			// getExtraInfo replaces it.
			networkName = info.getTypeName();
			if (info.getType() == ConnectivityManager.TYPE_WIFI) { // WIFI
				strname = "WIFI";
				wifi = true;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) { // 2gor3g
				int subType = info.getSubtype();
				// Example: subtype 2 picks row {1, 1}, giving generation 1, speedLevel 1 and the
				// name "2G". Subtypes past the table end keep the earlier networkName and
				// speedLevel and are reported as generation 2, "3G".
				if (subType < subtypeMap.length) {
					networkName = info.getExtraInfo();
					generation = subtypeMap[subType][0];
					speedLevel = subtypeMap[subType][1];
					strname = generationNames[generation];
				} else {
					generation = 2;
					strname = "3G";
				}
			}
			networkTypeName = strname;
		}
		wifiConnected = wifi;
		connected = conn;
		LogMgr.logError(TAG, "networkTypeName: " + networkTypeName);
	}

	/**
	 * 初始化
	 */
	public static void init() {
		LogMgr.logInfo(TAG, "init");
		registerListener();
	}

	/**
	 * 停止侦听
	 */
	public static void unregister() {
		// Exceptions from unregisterReceiver are ignored and the flag is cleared anyway, so a
		// later init registers again.
		if (registered) {
			try {
				App.getApplication().getApplicationContext().unregisterReceiver(receiver);
			} catch (Exception e) {
			}
			registered = false;
		}
	}

	/**
	 * 获取网络连接状态
	 */
	public static boolean isConnected() {
		// Only a cached false triggers a fresh read; a cached true is returned as is until a
		// broadcast changes it.
		if (!connected) {
			refreshState(App.getApplication());
		}
		return connected;
	}

	// Other names callers use for isConnected and unregister.
	public static boolean isNetworkAvailable() {
		return isConnected();
	}

	public static boolean isAvailable() {
		return isConnected();
	}

	public static void release() {
		unregister();
	}

	/**
	 * 获取是否处于wifi状态
	 */
	public static boolean isWifi() {
		// Goes through isConnected, so a cached disconnected state is refreshed before the wifi
		// flag is read.
		if (isConnected() && wifiConnected) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取当前网络类型
	 */
	public static String getNetworkTypeName() {
		return networkTypeName;
	}

	/**
	 * 获取网络速率
	 */
	public static int getSpeedLevel() {
		return speedLevel;
	}

	/**
	 * 获取是否是按流量计费的网络
	 */
	public static boolean isMetered() {
		return false;
	}

	/**
	 * 获取IP地址
	 */
	public static String getLocalIpAddress() {
		try {
			// Returns the first non-loopback IPv4 address in listing order and skips IPv6
			// addresses; null comes back when none is found or listing fails.
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				NetworkInterface intf = interfaces.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}

	private static String toMacString(byte[] bytes) {
		// Each byte becomes two lowercase hex digits plus ":", so {0x0A, 0xFF} yields "0a:ff:"
		// with a final colon; b & 0xFF stops a negative byte from printing as "ffffffff".
		StringBuffer sb = new StringBuffer(bytes.length);
		int count = bytes.length;
		for (int j = 0; j < count; j++) {
			byte b = bytes[j];
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1) {
				sb.append("0");
			}
			sb.append(hex);
			sb.append(":");
		}
		return sb.toString();
	}

	/**
	 * 获取机器MAC地址
	 */
	public static String getMacAddress() {
		String strMac = "";
		try {
			// Finds the interface holding the local IPv4 address and formats its hardware address;
			// any exception in this chain is printed and leaves the empty string as the result.
			NetworkInterface i = NetworkInterface.getByInetAddress(InetAddress.getByName(getLocalIpAddress()));
			byte[] bytemac = i.getHardwareAddress();
			strMac = toMacString(bytemac);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strMac;
	}

	/**
	 * 监听网络广播
	 */
	private static void registerListener() {
		// Runs even when the receiver is already registered, so every init refreshes the cache.
		refreshState(App.getApplication().getApplicationContext());

		if (registered) {
			return;
		}
		IntentFilter mBatteryFilter = new IntentFilter();
		mBatteryFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		try {
			// A failed registration leaves registered false, so the next init tries again.
			App.getApplication().getApplicationContext().registerReceiver(receiver, mBatteryFilter);
			registered = true;
			LogMgr.logInfo(TAG, "监听网络");
		} catch (Exception e) {
			LogMgr.logError(TAG, "注册广播");
			LogMgr.logThrowable(TAG, e);
		}
		// The second refresh catches a change that happened between the first read and the
		// receiver going live.
		refreshState(App.getApplication().getApplicationContext());
	}

	@Override
	public final void onReceive(final Context context, Intent intent) {
		LogMgr.logInfo(TAG, "action: " + intent.getAction());
		KwThreadPool.execute(KwThreadPool.JobType.NORMAL, new Runnable() {
			@Override
			public void run() {
				synchronized (stateLock) {
					boolean lastconn = connected;
					boolean lastwifi = wifiConnected;
					refreshState(context);
					LogMgr.logInfo(TAG, "last: " + lastconn + " now: " + connected);
					// Observers hear only about changes to connected or wifi; a switch between two
					// mobile types with the same flags sends nothing.
					if (lastconn != connected || lastwifi != wifiConnected) {
						MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_APP, new MessageManager.Caller<IAppObserver>() {
							@Override
							public void call() {
								// Reads the static fields when the async call runs, which may be
								// later than the comparison above.
								ob.onAppStateChanged(connected, wifiConnected);
							}
						});
					}
				}
			}
		});
	}
}
