/*
 * Plain data holder for a named place: its coordinates, address, city and district. Setters store
 * values as given, with no checks.
 */
package com.telnero.ecard.framework.map;

/**
 * 地址信息
 */
public class LocationInfo {
    /**
     * Display name of the place; null until setName is called.
     */
    private String name;

    /** 纬度 */
    private double latitude;

    /** 经度 */
    private double longitude;

    private String address;

    /**
     * Stored by setCity; this class offers no getter for it.
     */
    private String city;

    private String district;

    public double getLatitude() {
        return latitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Until they are set, both coordinates read as 0.0.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getDistrict() {
        return district;
    }

}
