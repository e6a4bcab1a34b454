/*
 * Carries the outcome of a BLE key exchange call across a Parcel boundary. It holds no fields, so
 * writeToParcel writes nothing and the Parcel constructor, reached through CREATOR, reads nothing.
 */
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BleKeyExchange接口返回结果类。
 */
public class BleKeyExchangeResult implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

    public static final Creator<BleKeyExchangeResult> CREATOR = new Creator<BleKeyExchangeResult>() {
        @Override
        public BleKeyExchangeResult createFromParcel(Parcel source) {
            return new BleKeyExchangeResult(source);
        }

        @Override
        public BleKeyExchangeResult[] newArray(int size) {
            return new BleKeyExchangeResult[size];
        }
    };

    public BleKeyExchangeResult() {
    }

    /**
     * Reads nothing, matching the empty writeToParcel. A field added later must be written and
     * read in the same order on both sides.
     */
    public BleKeyExchangeResult(Parcel in) {
    }
}
