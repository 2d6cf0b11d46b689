/*
 * Keeps the device's latest location through a lazily created singleton wrapped around the SDK's
 * LocationClient. init configures the client, registers a listener and starts it; each fix arrives
 * in onReceiveLocation, which builds a KwLocation whose setters also persist every field through
 * ConfMgr under the "location" group. The field getters read back from ConfMgr when a field is
 * empty or zero, so values survive restarts, and getAreaCityCode maps the city code through a
 * bundled asset table. getLocation and getLocation4Record start or initialise the client on demand
 * but do not wait for a fix, so early calls can see no location.
 */
package cn.zenrevik.base.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.zenrevik.base.App;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.log.LogMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class KwLocationClient {
    private static final String TAG = "KwLocationClient";

    private static KwLocationClient instance;

    /**
     * Null until init runs and again after release; start, stop and requestLocation each check it
     * for null first.
     */
    private LocationClient locationClient = null;

    /**
     * Latest fix written by the listener; it stays null until the first callback arrives.
     */
    private KwLocation location = null;

    public static KwLocationClient getInstance() {
        if (null == instance) {
            instance = new KwLocationClient();
        }

        return instance;
    }

    private void start() {
        // The isStarted checks make repeated start or stop calls do nothing.
        if (null != locationClient && !locationClient.isStarted()) {
            locationClient.start();
        }
    }

    private void stop() {
        if (null != locationClient && locationClient.isStarted()) {
            locationClient.stop();
        }
    }

    /**
     * Returns null while no fix has arrived; in that case it starts the existing client or builds
     * one with the application context, and a fix only shows up on a later call.
     */
    public KwLocation getLocation() {
        if (this.location == null) {
            if (null != this.locationClient) {
                start();
            } else {
                this.init(App.getInstance());
            }
        }
        return this.location;
    }

    /**
     * Same on-demand start as getLocation, but it returns a fresh empty KwLocation instead of null
     * while no fix exists; that object's getters then fall back to whatever ConfMgr holds from
     * earlier fixes.
     */
    public KwLocation getLocation4Record() {
        if (this.location == null) {
            if (null != this.locationClient) {
                start();
            } else {
                this.init(App.getInstance());
            }

            return new KwLocation();
        }
        return this.location;
    }

    public KwLocationClient() {}

    public void init(Context context) {
        // Any Throwable from creating or configuring the client is printed and swallowed; start
        // below still runs and does nothing if the constructor itself failed.
        try {
            locationClient = new LocationClient(context);

            LocationClientOption option = new LocationClientOption();

            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度
            option.setCoorType("bd09ll");//设置返回的定位结果坐标系
            option.setScanSpan(180000);//设置发起定位请求的间隔

            option.setIsNeedAddress(true);//设置是否需要地址信息
            option.setIsNeedLocationDescribe(true);//设置是否需要地址描述
            option.setNeedDeviceDirect(false);//设置是否需要设备方向结果
            option.setLocationNotify(false);
            option.setIgnoreKillProcess(true);
            option.setIsNeedLocationDescribe(true);
            option.setIsNeedLocationPoiList(true);//设置是否需要POI结果
            option.SetIgnoreCacheException(false);
            option.setIsNeedAltitude(false);//设置定位时是否需要海拔信息

            locationClient.setLocOption(option);

            locationClient.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
                    String message = "";
                    // Diagnostic types 1 to 9 each get a fixed message logged at error level; any
                    // other type returns without logging.
                    if (diagnosticType == 1) {
                        message = "onLocDiagnosticMessage: 建议打开GPS";
                    } else if (diagnosticType == 2) {
                        message = "onLocDiagnosticMessage: 建议打开wifi，不必连接，这样有助于提高网络定位精度！";
                    } else if (diagnosticType == 3) {
                        message = "onLocDiagnosticMessage: 网络异常造成定位失败，建议用户确认网络状态是否异常！";
                    } else if (diagnosticType == 4) {
                        message = "onLocDiagnosticMessage: 定位权限受限，建议提示用户授予APP定位权限！";
                    } else if (diagnosticType == 5) {
                        message = "onLocDiagnosticMessage: 无法获取有效定位依据，建议用户打开手机设置里的定位开关后重试！";
                    } else if (diagnosticType == 6) {
                        message = "onLocDiagnosticMessage: 无法获取任何定位依据，建议用户打开wifi或者插入sim卡重试！";
                    } else if (diagnosticType == 7) {
                        message = "onLocDiagnosticMessage: 手机飞行模式造成定位失败，建议用户关闭飞行模式后再重试定位！";
                    } else if (diagnosticType == 8) {
                        message = "onLocDiagnosticMessage: 百度定位服务端定位失败\n" +
                                "建议反馈location.getLocationID()和大体定位时间到loc-bugs@baidu.com";
                    } else if (diagnosticType == 9) {
                        message = "onLocDiagnosticMessage: 无法获取有效定位依据，但无法确定具体原因\n" +
                                "建议检查是否有安全软件屏蔽相关定位权限\n或调用LocationClient.restart()重新启动后重试！";
                    } else {
                        return;
                    }

                    Log.e(TAG, message);
                }

                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    LogMgr.e("艾迦号", bdLocation.getLocTypeDescription());
                    double longitude = bdLocation.getLongitude();
                    LogMgr.e("艾迦号", bdLocation.getProvince() + "-" + bdLocation.getCity() + "-" + bdLocation.getDistrict() + "(" + bdLocation.getLongitude() + "," + bdLocation.getLatitude() + ")");

                    // Each fix is copied into a new KwLocation whose setters also store the values
                    // in ConfMgr, and the field is replaced only after every value is set; record
                    // time is in whole seconds, e.g. 1700000000123 ms is stored as 1700000000.
                    KwLocation location = new KwLocation();
                    location.setRecordTime(System.currentTimeMillis() / 1000);
                    location.setProvince(bdLocation.getProvince());
                    location.setCity(bdLocation.getCity());
                    location.setDistrict(bdLocation.getDistrict());
                    location.setLatitude(bdLocation.getLatitude());
                    location.setLongitude(bdLocation.getLongitude());
                    location.setCountry(bdLocation.getCountry());
                    location.setCityCode(bdLocation.getCityCode());

                    KwLocationClient.this.location = location;
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }

        start();
    }

    public void release() {
        // Stops the client and drops it; a later getLocation call finds it null and runs init
        // again.
        stop();

        locationClient = null;
    }

    /**
     * Passes on the client's own return value, or -1 when there is no client.
     */
    public int requestLocation(){
        if(locationClient != null){
            return locationClient.requestLocation();
        }else{
            return -1;
        }
    }

    /**
     * Location record whose setters write through to ConfMgr and whose getters read from ConfMgr
     * when the in-memory field is empty or zero, so an instance made with the no-argument
     * constructor shows the last saved fix.
     */
    public static class KwLocation {
        private static final String LOCATION = "location";

        private String province;
        private String city;
        private String district;
        private String cityCode;
        private String country;
        private double longitude;
        private double latitude;

        public KwLocation() {}

        /**
         * Unlike the setters, this constructor assigns fields without storing them; cityCode and
         * country stay unset and load from ConfMgr on their first get.
         */
        public KwLocation(String province, String city, String district, double latitude, double longitude) {
            this.province = province;
            this.city = city;
            this.district = district;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Maps a city code to an area code, returning 0 when none is found. If the code equals the
         * one the cached nonzero areaCityCode was found for, that value is returned without
         * reading the asset.
         */
        private int redeCityCodeSwich(String cityCode) {
            String oriCode = ConfMgr.getString(LOCATION, "areaCityCodeOf", "");
            int areaCityCode = ConfMgr.getInt(LOCATION, "areaCityCode", 0);
            if (oriCode.equals(cityCode) && areaCityCode != 0) {
                return areaCityCode;
            }

            // The asset is read as comma-separated pairs keyed by the second value, e.g. a line
            // "A,B" lets city code B map to area A; lines without exactly two parts are skipped,
            // and for a repeated city code the later line wins.
            HashMap<String, String> switchList = new HashMap<>();
            InputStream is = null;
            BufferedReader buff = null;

            try {
                is = App.getInstance().getResources().getAssets().open("city_code_switch");
                buff = new BufferedReader(new InputStreamReader(is));
                String line;

                while ((line = buff.readLine()) != null) {
                    String vals[] = line.split(",");
                    if (2 == vals.length) {
                        switchList.put(vals[1], vals[0]);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (buff != null) {
                    try {
                        buff.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // A city code missing from the table gives null, and Integer.valueOf(null) throws
                // NumberFormatException just as a non-numeric value does, so both cases end by
                // returning 0.
                int code = Integer.valueOf(switchList.get(cityCode));
                if (code != 0) {
                    // Only a nonzero result is cached, together with the city code it belongs to;
                    // the early check above uses this pair to skip the asset next time.
                    ConfMgr.putInt(LOCATION, "areaCityCode", code, false);
                    ConfMgr.putString(LOCATION, "areaCityCodeOf", cityCode, false);
                    return code;
                }
            } catch (NumberFormatException e) {
            }

            return 0;
        }

        public boolean equalLocation(Object aobj) {
            // Compares only province, city and district joined with dashes; coordinates, country
            // and codes are ignored, and this side uses its raw fields while the other side goes
            // through getters that may load stored values.
            if (null == aobj || !(aobj instanceof KwLocation)) {
                return false;
            }

            KwLocation location = (KwLocation) aobj;

            String curLocInfo = this.province + "-" + this.city + "-" + this.district;
            String recordLocInfo = location.getProvince() + "-" + location.getCity() + "-" + location.getDistrict();

            return curLocInfo.equals(recordLocInfo);
        }

        public int getAreaCityCode() {
            // An empty cityCode is filled from ConfMgr first; if it is still empty the result is 0
            // without reading the asset.
            if (TextUtils.isEmpty(cityCode)) {
                cityCode = ConfMgr.getString(LOCATION, "cityCode", "");
            }

            if(TextUtils.isEmpty(cityCode))
                return 0;
            return redeCityCodeSwich(cityCode);
        }

        public String getCity() {
            if (TextUtils.isEmpty(city)) {
                // When nothing is stored, the current empty or null value is kept as the default.
                city = ConfMgr.getString(LOCATION, "city", city);
            }
            return city;
        }

        public String getCityCode() {
            if (TextUtils.isEmpty(cityCode)) {
                cityCode = ConfMgr.getString(LOCATION, "cityCode", "");
            }
            return cityCode;
        }

        public String getCountry() {
            if (TextUtils.isEmpty(country)) {
                country = ConfMgr.getString(LOCATION, "country", "");
            }

            return country;
        }

        public String getDistrict() {
            if (TextUtils.isEmpty(district)) {
                district = ConfMgr.getString(LOCATION, "district", "");
            }

            return district;
        }

        public double getLatitude() {
            // Zero means not loaded, so a coordinate of exactly 0 is reread each call; stored
            // values are strings parsed with Double.valueOf, which throws NumberFormatException on
            // text it cannot parse.
            if(0 == latitude) {
                latitude = Double.valueOf(ConfMgr.getString(LOCATION, "latitude", "0"));
            }
            return latitude;
        }

        public double getLongitude() {
            if (0 == longitude) {
                longitude = Double.valueOf(ConfMgr.getString(LOCATION, "longitude", "0"));
            }
            return longitude;
        }

        public String getProvince() {
            if (TextUtils.isEmpty(province)) {
                province = ConfMgr.getString(LOCATION, "province", "");
            }
            return province;
        }

        public long getRecordTime() {
           // Record time is never kept on the instance: every call reads the last value stored by
           // setRecordTime, or 0 if none.
           return  ConfMgr.getLong(LOCATION, "recordTime", 0L);
        }

        public void setCity(String city) {
            this.city = city;
            // Every setter follows this pattern: update the field, then store the same value in
            // ConfMgr under a key of the same name.
            ConfMgr.putString(LOCATION, "city", city, false);
        }

        public void setCityCode(String cityCode) {
            this.cityCode = cityCode;
            ConfMgr.putString(LOCATION, "cityCode", cityCode, false);
        }

        public void setCountry(String country) {
            this.country = country;
            ConfMgr.putString(LOCATION, "country", country, false);
        }

        public void setDistrict(String district) {
            this.district = district;
            ConfMgr.putString(LOCATION, "district", district, false);
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
            // Coordinates are stored as strings via String.valueOf, matching the string parse in
            // the getters.
            ConfMgr.putString(LOCATION, "latitude", String.valueOf(latitude),false);
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
            ConfMgr.putString(LOCATION, "longitude",String.valueOf(longitude), false);
        }

        public void setProvince(String province) {
            this.province = province;
            ConfMgr.putString(LOCATION, "province", province, false);
        }

        public void setRecordTime(long recordTime) {
            ConfMgr.putLong(LOCATION, "recordTime", recordTime, false);
        }
    }
}
