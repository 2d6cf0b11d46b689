/*
 * Holds the device, user and location fields shared by every online log record and renders them as
 * pipe-separated KEY:value pairs. Each subclass returns its tag from getLogTag, calls this
 * toLogString, appends its own fields, and wraps the whole line in logPrefix and logSuffix.
 * Callers fill the fields through setters before rendering. The extra fields are stored but never
 * rendered.
 */
package cn.zenrevik.base.servicelevel.bean;

import android.os.Build;

import cn.zenrevik.base.util.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public abstract class OnlineLog extends TsBaseLog {

    /**
     * Public static and mutable, so changing either value alters the framing of every record built
     * by every subclass from then on.
     */
    public static String logPrefix = "2%09<";
    public static String logSuffix = ">";
    /**
     * SimpleDateFormat keeps internal state and is not thread-safe, so this single shared instance
     * is only used inside a synchronized block.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSS");

    public abstract String getLogTag();

    /**
     * Produces only the shared middle part without prefix or suffix; unset String fields print as
     * "null" and unset numbers as 0.
     */
    public String toLogString() {
        StringBuilder sb = new StringBuilder();

        // PROD and PLAT are fixed text; only the tag, version and install source vary here.
        sb.append("ACT:").append(getLogTag()).append("|PROD:kwcar|PLAT:ar|VER:").append(version).append("|FROM:").append(DeviceUtils.INSTALL_SOURCE);
        // A fresh random UUID is generated on each call, so rendering the same record twice gives
        // two different UUID values.
        sb.append("|SRC:").append(source).append("|U:").append(user).append("|UUID:").append(UUID.randomUUID());
        sb.append("|ANDROID_ID:").append(androidId).append("|UI:").append(ui).append("|ISBKVIP:").append(bkVip);
        String ct;
        synchronized (dateFormat) {
            // time is read as milliseconds since the epoch; the four S letters zero-pad the
            // milliseconds, so 45 ms prints as 0045, and an unset time of 0 prints the epoch in
            // the device time zone.
            ct = dateFormat.format(new Date(time));
        }
        sb.append("|CT:").append(ct).append("|CIP:").append(clientIp);
        sb.append("|DEV:").append(Build.DEVICE).append("|OSV:").append(Build.VERSION.RELEASE);
        sb.append("|NE_TYPE:").append(netType).append("|PROVINCE:").append(province).append("|CITY:").append(city).append("|DISTRICT:").append(district);
        // Written as longitude first, then latitude, separated by a semicolon; with neither set
        // this is 0.0;0.0.
        sb.append("|LOC:").append(longitude).append(";").append(latitude);
        return sb.toString();
    }

    private String user; // 用户ID
    private String version; // 应用版本
    private String source; // 应用渠道
    private String androidId; // ANDROID_ID
    private String clientIp; // 客户端IP
    private String netType; // 网络类型
    private String ui; // 皮肤
    private int bkVip; // 是否包酷VIP
    private double longitude; // 当前设备的经度位置
    private double latitude; // 当前设备的纬度
    private String province; // 当前设备的省份
    private String city; // 当前设备的城市
    private String district; // 当前设备的区域

    // 未写入日志的字段
    private String extraZero;
    private String extraOne;
    private String extraTwo;
    private String extraThree;
    private String extraFour;
    private String extraFive;

    /**
     * Although the comment shows a date pattern, the field stores a raw millisecond value that is
     * formatted only when the line is rendered.
     */
    private long time; // 'yyyy/MM/dd HH:mm:ss.SSSS'


    public void setExtraZero(String extraZero) {
        this.extraZero = extraZero;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setExtraFive(String extraFive) {
        this.extraFive = extraFive;
    }

    public void setExtraFour(String extraFour) {
        this.extraFour = extraFour;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setExtraOne(String extraOne) {
        this.extraOne = extraOne;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setExtraTwo(String extraTwo) {
        this.extraTwo = extraTwo;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setExtraThree(String extraThree) {
        this.extraThree = extraThree;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public void setUi(String ui) {
        this.ui = ui;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Expects milliseconds since the epoch, the unit that java.util.Date takes in toLogString.
     */
    public void setTime(long time) {
        this.time = time;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBkVip(int bkVip) {
        this.bkVip = bkVip;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
