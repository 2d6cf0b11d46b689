// Stand-in for the Baidu location SDK (com.baidu.location): the fix that a listener receives,
// with the getters cn.zenrevik.base.util.KwLocationClient reads. The stand-in client makes none.
package com.baidu.location;

public class BDLocation {

    private String locTypeDescription;
    private double longitude;
    private double latitude;
    private String country;
    private String province;
    private String city;
    private String cityCode;
    private String district;

    public String getLocTypeDescription() {
        return locTypeDescription;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }
}
