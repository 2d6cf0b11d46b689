/*
 * Gathers device and app facts into public static fields that other code reads directly: package
 * and version strings, install source from manifest metadata, display size and density, MAC
 * address, CPU name, total memory and a persistent device ID. init(Context) fills the package
 * fields once and then calls getDeviceId, while initUIPart needs an Activity and fills the display
 * fields on its own. Several getters keep their first successful result in a static field so later
 * calls skip the file or system lookup. The device ID is kept both in ConfMgr and in a file.
 */
package cn.zenrevik.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import cn.zenrevik.base.App;
import cn.zenrevik.tingshucar.MainActivity;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwFileUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Random;

public class DeviceUtils {

	public static boolean START_LOG_SENDED = false;

	// 设备分辨率
	public static int WIDTH, HEIGHT;
	/**
	 * Zero until initUIPart runs, like the other display fields.
	 */
	public static int DENSITY_DPI;
	public static float DENSITY;
	public static float SCALED_DENSITY;
	// 设备来源
	public static String source = "unknown";

	/**
	 * The raw "src" manifest metadata value; stays null when that entry is absent, while source
	 * then keeps "unknown".
	 */
	public static String INSTALL_SOURCE;

	/**
	 * Returns false whatever the window mode is.
	 */
	public static boolean isFullScreen() {
		if (MainActivity.getInstance() != null && MainActivity.getInstance().isMultiWindowMode()) {
		}
		return false;
	}

	/**
	 * Multi-window mode counts as vertical before orientation is consulted; an orientation that is
	 * neither landscape nor portrait gives false.
	 */
	public static boolean isVertical() {
		if (MainActivity.getInstance() != null && MainActivity.getInstance().isMultiWindowMode()) {
			Log.e("lihuaScreen", "横屏isInMultiWindowMode");
			return true;
		}
		int ori = App.getInstance().getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			return false;
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			return true;
		}
		return false;
	}

	/**
	 * 本机CPU型号
	 */
	private static String CPU_NAME;

	/**
	 * 获取Cpu名
	 *
	 * @return
	 */
	public static String getCpuName() {
		// Only a non-empty name is cached, so a failed read is retried on the next call.
		if (!TextUtils.isEmpty(CPU_NAME)) {
			return CPU_NAME;
		}
		String path = "/proc/cpuinfo";
		FileReader fr = null;
		BufferedReader reader = null;

		try {
			fr = new FileReader(path);
			reader = new BufferedReader(fr);
			String[] parts;
			String line = reader.readLine();
			// Only the first line of /proc/cpuinfo is used; the limit of 2 splits at the first
			// colon plus whitespace and keeps later colons in the value, e.g. "Processor\t: ARMv7
			// rev 1" gives "ARMv7 rev 1".
			parts = line.split(":\\s+", 2);
			CPU_NAME = parts[1];
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fr != null)
					fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return CPU_NAME;
	}

	public static String PACKAGE_NAME = "";

	public static String SIGN = "";

	public static String VERSION_NAME = "";

	public static String VERSION_NAME_CAR = "";// 车机

	/**
	 * Holds the package's versionName string, also used as the suffix of the version and source
	 * names built in init.
	 */
	public static String VERSION_CODE = "";

	public static String DEVICE_ID = null;

	public static long TOTAL_MEM = 0;

	// 记录是否是新用户
	private static boolean isNewUser = false;

	public static String MAC_ADDR;

	/**
	 * 是否初始化过。
	 */
	public static boolean inited = false;

	/**
	 * When the Wi-Fi service reports that fixed address, the address is read from the wlan0
	 * interface instead; an empty result becomes a fixed all-zero address, so MAC_ADDR is never
	 * empty after this call.
	 */
	public static void getMacAdress(Context context) {
		try {
			WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
			MAC_ADDR = wifiManager.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ("02:00:00:00:00:00".equals(MAC_ADDR)) {
			MAC_ADDR = getMacAdressOverAndroidM();
		}
		if (TextUtils.isEmpty(MAC_ADDR)) {
			MAC_ADDR = "00:00:00:00:00:00";
		}
	}


	/**
	 * Only the interface named wlan0 with a non-empty hardware address counts; each byte becomes
	 * two uppercase hex digits plus a colon and the trailing colon is removed, e.g. bytes 0x0A,
	 * 0x1B give "0A:1B". Returns an empty string when no such interface exists or reading fails.
	 */
	public static String getMacAdressOverAndroidM() {
		String macAdress = "";
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				byte[] hardwareAddress = networkInterface.getHardwareAddress();
				if (hardwareAddress == null || hardwareAddress.length == 0) {
					continue;
				}
				// 如果是WiFi接口
				if ("wlan0".equals(networkInterface.getName())) {
					StringBuilder stringBuilder = new StringBuilder();
					int length = hardwareAddress.length;
					for (int i = 0; i < length; i++) {
						stringBuilder.append(String.format("%02X:", hardwareAddress[i]));
					}
					if (stringBuilder.length() > 0) {
						stringBuilder.deleteCharAt(stringBuilder.length() - 1);
					}
					macAdress = stringBuilder.toString();
					LogMgr.debug("mac", "interfaceName=" + networkInterface.getName() + ", mac=" + macAdress);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macAdress;
	}

	/**
	 * Synchronized and guarded by inited so concurrent callers fill the fields once. Any failure
	 * while reading package data or metadata, including a missing metaData bundle, is only logged;
	 * the device ID is still loaded and inited still set.
	 */
	public synchronized static boolean init(Context context) {
		if (inited) {
			return true;
		}
		PACKAGE_NAME = context.getPackageName();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			VERSION_CODE = packageInfo.versionName;
			VERSION_NAME = "kwplayerhd_ar_" + VERSION_CODE;
			VERSION_NAME_CAR = "kwplayercar_ar_" + VERSION_CODE;
			PackageManager mpackageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = mpackageManager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object obj = applicationInfo.metaData.get("src");
			if (obj != null) {
				String device_fac = obj.toString();
				source = "kwplayercar_ar_" + device_fac + "_" + VERSION_CODE;
				INSTALL_SOURCE = device_fac;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This also fills MAC_ADDR through the application instance before the ID is read.
		getDeviceId();
		if (isNewUser) {
			isNewUser = false;
		}
		inited = true;
		return true;
	}

	/**
	 * getRealMetrics is called by reflection to get the full display size; if that fails, the
	 * getMetrics values already in dm are used. WIDTH is always the longer side and HEIGHT the
	 * shorter, e.g. a 1080x1920 portrait display gives WIDTH 1920 and HEIGHT 1080.
	 */
	public static void initUIPart(Activity pActivity) {
		try {
			DisplayMetrics dm = new DisplayMetrics();
			Display display = pActivity.getWindowManager().getDefaultDisplay();
			pActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			try {
				// 新方法
				Class<?> c = Class.forName("android.view.Display");
				Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
				method.invoke(display, dm);
				WIDTH = Math.max(dm.widthPixels, dm.heightPixels);
				HEIGHT = Math.min(dm.widthPixels, dm.heightPixels);
			} catch (Exception e1) {

				e1.printStackTrace();
				// 方法2
				WIDTH = Math.max(dm.widthPixels, dm.heightPixels);
				HEIGHT = Math.min(dm.widthPixels, dm.heightPixels);
			}
			DENSITY = dm.density;
			SCALED_DENSITY = dm.scaledDensity;
			android.util.Log.d("DeviceUtils", "SCALED_DENSITY------------" + SCALED_DENSITY);
			DENSITY_DPI = dm.densityDpi;
			android.util.Log.d("DeviceUtils",
					"WindowInfo:" + dm.widthPixels + "x" + dm.heightPixels + ",dDpi:" + dm.densityDpi + ",sDensity:"
							+ dm.scaledDensity + ",density:" + dm.density);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * 是否允许push
	 *
	 * @return
	 */
	public static boolean isPushUpdata() {

		return true;
	}

	private final static String TAG = "DeviceUtils";

	private static final String DEVICE_ID_FILENAME = "ThisDeviceID";

	/**
	 * 获取DeviceID，在初始化过程中会调用到此函数，所以不能添加log信息
	 *
	 * @return
	 */
	public static String getDeviceId() {
		// The MAC lookup runs before the cached ID is returned, so the first call fills MAC_ADDR
		// even when the ID is already known.
		if (TextUtils.isEmpty(MAC_ADDR)) {
			getMacAdress(App.getInstance().getApplicationContext());
		}
		if (!TextUtils.isEmpty(DEVICE_ID)) {
			return DEVICE_ID;
		}
		DEVICE_ID = readDeviceId();
		return DEVICE_ID;
	}

	/**
	 * 初次进入车机，开启开屏广告的配置项
	 *
	 * @return
	 */
	public static boolean isShowWelcomeAd() {
		boolean bShowWelcomeAd = true;
		// A value of 1 (the default) or of 2 and above shows the ad; values below 1 hide it.
		int isTrue = ConfMgr.getInt("SEC_AD", "CarKaipingAd", 1);
		if (1 == isTrue) {
			bShowWelcomeAd = true;
		}else if(isTrue<2){
			bShowWelcomeAd = false;
		}
		return bShowWelcomeAd;
	}

	/**
	 * H5开屏广告是否启用本地图片
	 * @return
     */
	public static boolean isOpenH5Action(){
		boolean bShowH5Action = true;
		// Same mapping as isShowWelcomeAd: below 1 disables, anything else enables.
		int isTrue = ConfMgr.getInt("SEC_AD", "CarTSActionHTML", 1);
		if (1 == isTrue) {
			bShowH5Action = true;
		}else if(isTrue<2){
			bShowH5Action = false;
		}
		return bShowH5Action;
	}
	/**
	 * 随机获得DeviceID
	 *
	 * @return
	 */
	private static String randDeviceId() {
		// Seeded with the current time. The first part picks 0 to 4 (0 treated as 1) times 10000
		// as base b and appends a number in [b, 2b); the second takes base 500000 to 900000 and
		// appends a number in [base, 2*base). E.g. picks 3 and 2 give a first part in 30000 to
		// 59999 and a second in 700000 to 1399999, for an 11 or 12 digit ID.
		Random rand = new Random(System.currentTimeMillis());
		StringBuilder deviceId = new StringBuilder();
		int first = rand.nextInt(5);
		int firstBase = (first == 0 ? 1 : first) * 10000;
		deviceId.append(rand.nextInt(firstBase) + firstBase);
		int secondBase = (rand.nextInt(5) + 5) * 100000;
		deviceId.append(rand.nextInt(secondBase) + secondBase);
		return deviceId.toString();
	}

	/**
	 * 读取DeviceID，首先从本地的配置文件，然后从缓存目录下读取
	 *
	 * @return deviceid
	 */
	private static String readDeviceId() {
		// 读取存储选择
		String deviceId = ConfMgr.getString("appconfig", "device_id", null);
		// 如果没有存储,读取缓存目录
		if (TextUtils.isEmpty(deviceId)) {
			// Falls back to the copy kept in a file, so the ID outlives a cleared config.
			deviceId = KwFileUtils.readText(DirUtils.getDirPath(10) + java.io.File.separator + "device_id.text");

			if (TextUtils.isEmpty(deviceId)) {
				// A new ID is written to both places and the user is marked new.
				deviceId = randDeviceId();
				saveDeviceId(deviceId);
				isNewUser = true;
			} else {
				// 重新存储到配置
				ConfMgr.setString("appconfig", "device_id", deviceId, false);
				// The file copy is written back to the config so the next read finds it there.
				isNewUser = false;
			}

		} else {
			isNewUser = false;
		}

		return deviceId;
	}

	/**
	 * 保存DeviceID
	 *
	 * @param deviceId
	 *            待保存的DeviceID
	 */
	private static void saveDeviceId(String deviceId) {
		// Both stores get the same value, matching the two places readDeviceId checks.
		ConfMgr.setString("appconfig", "device_id", deviceId, false);
		KwFileUtils.writeString(DirUtils.getDirPath(10) + java.io.File.separator + "device_id.text", deviceId);
	}

	/**
	 * 获取总内存大小
	 *
	 * @return 总内存，KB
	 */
	public static long getTotalMemory() {
		// Cached only once positive. Reads the first line of /proc/meminfo and takes its second
		// token in KB, e.g. "MemTotal:  3917616 kB" gives 3917616; any read or parse failure
		// returns 0 and is retried next time.
		if (TOTAL_MEM > 0) {
			return TOTAL_MEM;
		}
		long total = 0;
		String path = "/proc/meminfo";
		String firstLine;
		String[] parts;
		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader bufferedReader = new BufferedReader(fileReader, 1024);
			try {
				firstLine = bufferedReader.readLine();
				if (firstLine == null) {
					// An empty file returns 0 at once, skipping the log below.
					return 0;
				}
				parts = firstLine.split("\\s+");
				total = Integer.valueOf(parts[1]);
				TOTAL_MEM = total;
			} finally {
				bufferedReader.close();
			}
		} catch (Throwable e) {

		}
		LogMgr.info("内存", "总内存：" + total);
		return total;
	}

}
