/*
 * Collects device and app identity into static fields that other code reads directly. init() fills
 * them in a fixed order: package name and signature, the hard-coded version and the tags built
 * from it, the device id, screen size, space-free model and device codes, a uid check, then the
 * install-version check. The device id and Android id are cached in memory and then in the
 * "appconfig" store via ConfMgr, and the device id is also mirrored to a file. A missing device
 * id, or a missing or listed placeholder Android id, is replaced by a random numeric id that is
 * persisted so later runs reuse it.
 */
package com.zenrevik.tskit.global;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.utils.AppInfoUtils;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwFileUtils;
import com.zenrevik.tskit.utils.UidFetcher;

import java.io.File;
import java.util.Random;

public class DeviceInfo {
    public static boolean enabled = true;
    public static int screenWidth = 0;              // 屏幕宽
    public static int screenHeight = 0;             // 屏幕高
    private static String packageName = "";         // 包名
    public static String deviceId = "";             // 设备id
    public static String model = "";                // 设备型号
    public static String device = "";               // 设备代号
    public static String version = "";              // 版本号
    public static long timestamp = 0;
    public static String appTag = "";               // 软件标识
    public static String channel = "";
    public static String testTag = "";              // 测试标识
    public static String source = "";               // 安装来源, the same value as testTag
    public static String installSource = "";        // the same value as testTag
    public static String prod = "";                 // 产品标识, the same value as appTag
    public static String devName = "";              // 设备名, the same value as model
    public static String devType = "";              // 设备类型, the same value as device
    public static String clientIp = "";
    public static String extraInfo = "";
    /**
     * Set true only by checkInstallVersion when the stored version differs from version; nothing
     * here resets it.
     */
    public static boolean versionChanged = false;   // 版本是否升级
    /**
     * Set true only by checkInstallVersion when no version was stored yet.
     */
    public static boolean firstInstall = false;     // 是否首次安装
    private static String signature = "";           // 签名
    /**
     * In-memory cache for getAndroidId; empty means it has not been loaded yet.
     */
    private static String androidId = "";

    // 无效或默认的设备标识替换为随机值
    private static String filterDeviceId(String devId) {
        // Null, empty, or any of these literal values gets a freshly generated random id;
        // "Unknown" and the last value are compared ignoring case, and anything else passes
        // through unchanged.
        if (TextUtils.isEmpty(devId) || "012345678912345".equals(devId)
                || "111111111111111".equals(devId)
                || "00000000".equals(devId)
                || "000000000000000".equals(devId)
                || "0000000000000000".equals(devId)
                || "00:00:00:00:00:00".equals(devId) || "02:00:00:00:00:00".equals(devId)
                || "Unknown".equalsIgnoreCase(devId)
                || "9774d56d682e549c".equalsIgnoreCase(devId))
            return generateRandomId();

        return devId;
    }


    public static void init() {
        // Must run first, because the signature lookup on the next line reads packageName through
        // getPackageName().
        packageName = App.getApplication().getPackageName();
        signature = AppInfoUtils.getPackageSignatureHash(App.getApplication(), getPackageName(), "SHA1");
        version = "1.1.0.0";
        appTag = "kwplayer_carct_ar_" + version;
        testTag = appTag + "_kuwo-ts-car-test";
        source = installSource = testTag;
        prod = appTag;
        getDeviceId();
        initScreenSize();
        initModel();
        initDevice();
        // devName and devType copy model and device, so initModel and initDevice must run before
        // these assignments.
        devName = model;
        devType = device;
        // The return value is ignored; the call is made so that an empty or "0" stored uid
        // triggers fetchAppUid.
        getAppUid();
        // Compares the stored version against the version set above, so this call must stay after
        // that assignment.
        checkInstallVersion();
    }

    public static String getPackageName() {
        return packageName;
    }

    private static void saveDeviceId(String id) {
        ConfMgr.putString("appconfig", "device_id", id, false);
        // The id goes both to ConfMgr and to a file, so readSavedDeviceId can recover it from the
        // file when the config entry is empty.
        String filePath = DirUtils.getDirPath(10) + File.separator + "device_id.text";
        KwFileUtils.writeString(filePath, id);
    }

    public static String getSignature() {
        return signature;
    }


    public static String getAppUid() {
        String appUid = ConfMgr.getString("appconfig", "appuid", "");
        // The stored value is returned even when a fetch is triggered, so a caller can still get
        // "" or "0" back from this call.
        if (TextUtils.isEmpty(appUid) || appUid.equals("0")) {
            fetchAppUid();
        }

        return appUid;
    }

    public static String getUid() {
        return getAppUid();
    }

    public static void fetchAppUid() {
        String appUid = ConfMgr.getString("appconfig", "appuid", "");
        LogMgr.logDebug("UidFetcher", "appUid = " + appUid);
        UidFetcher.fetchUid(appUid);
    }

    public static String getAndroidId() {
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }

        // Lookup order is the memory cache, then the persisted "android_id" entry, then the system
        // setting.
        androidId = ConfMgr.getString("appconfig", "android_id", null);
        if (!TextUtils.isEmpty(androidId)) {
            LogMgr.logInfo("getAndroidId", "ANDROID_ID ConfMgr:" + androidId);
        } else {
            try {
                androidId = Settings.System.getString(App.getApplication()
                        .getContentResolver(), Settings.System.ANDROID_ID);
                LogMgr.logInfo("getAndroidId", "ANDROID_ID System:" + androidId);
            } catch (Exception e) {
            }
            // Runs after the try, so a failed or empty system read still ends with a non-empty id;
            // persisting it lets later runs skip the system read.
            androidId = filterDeviceId(androidId);
            ConfMgr.putString("appconfig", "android_id", androidId, false);
        }

        return androidId;
    }


    public static String getDeviceId() {
        // deviceId doubles as the in-memory cache; once it is non-empty it is not reloaded.
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        deviceId = loadDeviceId();
        return deviceId;
    }

    public static String loadDeviceId() {
        // A "new_device_id" entry takes precedence over the saved "device_id"; nothing in this
        // class writes that key.
        String newDevId = ConfMgr.getString("appconfig", "new_device_id", null);

        if (!TextUtils.isEmpty(newDevId)) {
            return newDevId;
        }

        String devId = readSavedDeviceId();
        // Only a missing id is replaced: filterDeviceId on an empty value returns a random id,
        // which is saved to both the config and the file. A non-empty saved id is returned as
        // read.
        if (TextUtils.isEmpty(devId)) {
            devId = filterDeviceId(devId);
            saveDeviceId(devId);
        }

        return devId;
    }

    public static void initScreenSize() {
        // Pixel sizes come from the application's display metrics at the moment of the call.
        screenWidth = App.getApplication().getResources()
                .getDisplayMetrics().widthPixels;
        screenHeight = App.getApplication().getResources()
                .getDisplayMetrics().heightPixels;
    }

    private static void checkInstallVersion() {
        String lastVer = ConfMgr.getString(
                "appconfig", "latest_inst_ver", null);
        // No stored version means a first run, and a different stored version means the version
        // changed; an equal one leaves both flags false.
        if (TextUtils.isEmpty(lastVer)) {
            ConfMgr.putString("appconfig", "latest_inst_ver", version, false);
            firstInstall = true;
        } else if (!lastVer.equals(version)) {
            ConfMgr.putString("appconfig", "latest_inst_ver", version, false);
            versionChanged = true;
        }
    }

    private static String generateRandomId() {
        Random rand = new Random(System.currentTimeMillis());
        StringBuilder builder = new StringBuilder();
        // First part: r is 1 to 4 (0 is bumped to 1), so start is 10000 to 40000 and the value
        // runs from start to 2*start-1. For example, r=3 gives 30000 to 59999, so this part always
        // has five digits.
        int r = rand.nextInt(5);
        if (r == 0) {
            r = 1;
        }
        int start = r * 10000;
        builder.append(start + rand.nextInt(start));

        // Second part: r is 5 to 9, so start is 500000 to 900000 and the value is 500000 to
        // 1799999, six or seven digits. The whole id therefore has 11 or 12 digits; for example,
        // r=7 gives 700000 to 1399999.
        r = 5 + rand.nextInt(5);
        start = r * 100000;
        builder.append(start + rand.nextInt(start));

        return builder.toString();
    }


    private static String readSavedDeviceId() {
        // Checks ConfMgr first, then falls back to the file, and copies a non-empty file value
        // back into ConfMgr so the next read is served by the config.
        String devId = ConfMgr.getString("appconfig", "device_id", null);
        if (TextUtils.isEmpty(devId)) {
            String filePath = DirUtils.getDirPath(10) + File.separator + "device_id.text";
            devId = KwFileUtils.readText(filePath);

            if (!TextUtils.isEmpty(devId)) {
                ConfMgr.putString("appconfig", "device_id", devId, false);
            }
        }

        return devId;
    }

    private static void initModel() {
        // Strips every space; for example, a model "Pixel 7 Pro" becomes "Pixel7Pro". replaceAll
        // treats " " as a regex matching a literal space.
        model = Build.MODEL.indexOf(" ") > -1 ? Build.MODEL.replaceAll(" ", "") : Build.MODEL;
    }

    private static void initDevice() {
        // Strips every space from the device code, the same way as the model.
        device = Build.DEVICE.indexOf(" ") > -1 ? Build.DEVICE.replaceAll(" ", "") : Build.DEVICE;
    }
}
