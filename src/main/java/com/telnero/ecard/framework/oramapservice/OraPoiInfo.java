/*
 * Holds one point of interest: its address, city, name, phone number, post code, uid and a
 * latitude/longitude pair. It can be passed between Android components as a Parcel, serialized
 * through java.io, or copied with clone. writeToParcel and CREATOR work as a pair. The parcel
 * carries the six strings first and then the two doubles, in one fixed order that both sides must
 * share.
 */
package com.telnero.ecard.framework.oramapservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class OraPoiInfo  implements Parcelable, Serializable, Cloneable {

    private String address;
    private String city;
    private String name;
    private String phoneNum;
    private String postCode;
    private String uid;
    /**
     * Latitude and longitude stay 0.0 until set, and that zero is written into the parcel like any
     * other value.
     */
    private double latitude;
    private double longitude;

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

    public String getAddress() {
        return address;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Object clone() {
        // Object.clone copies each field as is, so the copy shares the same String instances as
        // the original.
        Object o = null;
        try {
            // The class implements Cloneable, so Object.clone does not throw here; o would stay
            // null only if it did.
            o = super.clone();
        } catch (CloneNotSupportedException e) {

        }
        return o;
    }

    public String getCity() {
        return city;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    /**
     * Returns 0 because the parcel holds only strings and doubles, with no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Rebuilds an instance from a parcel. The six strings and two doubles must be read in exactly
     * the order writeToParcel writes them, or every field after the first mismatch shifts.
     */
    public static final Parcelable.Creator<OraPoiInfo> CREATOR = new Creator() {

        // Helper that newArray delegates to, so the array created has the runtime type
        // OraPoiInfo[].
        public OraPoiInfo[] createArray(int size) {
            return new OraPoiInfo[size];
        }

        @Override
        public Object createFromParcel(Parcel in) {
            OraPoiInfo info = new OraPoiInfo();
            info.setAddress(in.readString());
            info.setCity(in.readString());
            info.setName(in.readString());
            info.setPhoneNum(in.readString());
            info.setPostCode(in.readString());
            info.setUid(in.readString());
            info.setLatitude(in.readDouble());
            info.setLongitude(in.readDouble());
            return info;
        }

        @Override
        public Object[] newArray(int size) {
            return this.createArray(size);
        }
    };

    @Override
    public String toString() {
            // The appended super.toString adds the class name and identity hash, so two instances
            // with equal fields still print differently.
            return "OraPoiInfo{address='" + address + '\'' + ", city="
                + city + ", name='" +
                name + '\'' + ", phoneNum='" +
                phoneNum + '\'' + ", postCode='" +
               postCode + '\'' + ", uid='" +
               uid + '\'' + ", mLatitude='" +
               latitude + '\'' + ", mLongitude='" +
               longitude + '\'' + '}' + " -- " + super.toString();
    }

    /**
     * The flag argument is ignored. A null string is written as null and read back as null by
     * createFromParcel.
     */
    public void writeToParcel(Parcel out, int flag) {
        out.writeString(this.address);
        out.writeString(this.city);
        out.writeString(this.name);
        out.writeString(this.phoneNum);
        out.writeString(this.postCode);
        out.writeString(this.uid);
        out.writeDouble(this.latitude);
        out.writeDouble(this.longitude);
    }
}
