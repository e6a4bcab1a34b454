/*
 * Wraps one CheckBinCodeInfo so it can cross a Parcel boundary. writeToParcel writes it as a
 * nested Parcelable, and CREATOR hands the incoming Parcel to the reading constructor, which
 * restores it. getCheckBinCodeInfo then exposes it, with no setter.
 */
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.data.CheckBinCodeInfo;

/**
 * checkBinCode接口返回结果类。
 */
public class CheckBinCodeResult implements Parcelable {
    private CheckBinCodeInfo checkBinCodeInfo;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.checkBinCodeInfo, i);
    }

    public static final Creator<CheckBinCodeResult> CREATOR = new Creator<CheckBinCodeResult>() {
        @Override
        public CheckBinCodeResult createFromParcel(Parcel source) {
            return new CheckBinCodeResult(source);
        }

        @Override
        public CheckBinCodeResult[] newArray(int size) {
            return new CheckBinCodeResult[size];
        }
    };

    public CheckBinCodeResult() {
    }

    public CheckBinCodeResult(Parcel in) {
        // Uses CheckBinCodeInfo's class loader so the nested class can be resolved. A null written
        // by the sender comes back null, and the no-argument constructor also leaves the field
        // null.
        this.checkBinCodeInfo = in.readParcelable(CheckBinCodeInfo.class.getClassLoader());
    }
    /**
     * 获取查询结果信息。
     * @return CheckBinCodeInfo。返回查询结果信息
     */
    public CheckBinCodeInfo getCheckBinCodeInfo() {
        return checkBinCodeInfo;
    }
}
