/*
 * Stand-in for the Baidu location SDK (com.baidu.location, not served): one location fix, with its address when
 * the client's option asks for it.
 */
package com.baidu.location;

public class BDLocation {

    double latitude;
    double longitude;
    String province;
    String city;
    String district;
    String street;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAddrStr() {
        return province == null ? null : province + city + district + street;
    }
}
