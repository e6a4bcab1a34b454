/*
 * Serializable holder for one position fix: latitude, longitude, altitude and accuracy as doubles,
 * plus address, district and city text.
 */
package com.telnero.ecard.framework.oramapservice.location;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Accuracy is stored exactly as given, with no unit conversion or range check.
     */
    private double accuracy;
    private String address;
    private String district;
    private String city;

    /**
     * With this constructor all four doubles start at 0.0 and all three strings at null, until the
     * setters run.
     */
    public LocationInfo(){

    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public String getAddress() {
        return address;
    }

    public String getDistrict() {
        return district;
    }
}
