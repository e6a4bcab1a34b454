/*
 * Serializable location record with coordinates, address text, detail address and image path,
 * built empty or from the current row of a Cursor. equals matches two locations by a shared
 * non-zero id or by identical non-zero coordinates, and hashCode stays fixed so hashed collections
 * remain consistent with that.
 */
package com.telnero.ecard.model.message.bean;

import android.database.Cursor;

import java.io.Serializable;

public class LocationModel implements Serializable {
    private long id;
    private double longitude;
    private double latitude;
    private String address;
    private String detailAddress;
    private String imagePath;

    public LocationModel() {
    }

    /**
     * Looks up columns with getColumnIndex, not the throwing variant. It reads the current row
     * without moving the cursor.
     */
    public LocationModel(Cursor cursor) {
        // The id column is read as an int and then widened to the long field.
        setId(cursor.getInt(cursor.getColumnIndex("_id")));
        setAddress(cursor.getString(cursor.getColumnIndex("address")));
        setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        setLongitude(cursor.getDouble(cursor
                .getColumnIndex("longitude")));
        setDetailAddress(cursor.getString(cursor
                .getColumnIndex("detail_address")));
        setImagePath(cursor.getString(cursor
                .getColumnIndex("image_path")));
    }

    public long getId() {
        return id;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getAddress() {
        return address;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public String getImagePath() {
        return imagePath;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LocationModel) {
            LocationModel l = (LocationModel) o;

            // Matches by id only when the other id is non-zero.
            if (l.id != 0 && l.id == id) {
                return true;
            } else if (l.latitude != 0 && l.longitude != 0 && l.latitude == this.latitude && l.longitude == this.longitude){
                return true;
            } else {
                return super.equals(o);
            }
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // equals matches by id or by coordinates, so no per-field hash stays consistent with it.
        return 0;
    }

    @Override
    public String toString() {
        // Leaves detailAddress out of the output.
        return "LocationModel [_id=" + id + ", longitude=" + longitude
                + ", latitude=" + latitude + ", address=" + address
                + ", imagePath=" + imagePath + "]";
    }
}
