/*
 * Carries the activation data string of a unite card activation through a Parcel. writeToParcel
 * writes activeData, and the Parcel constructor, reached through CREATOR, reads it back.
 */
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * UniteCardActive接口返回结果类。
 */
public class UniteCardActiveResult implements Parcelable {
    private String activeData;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.activeData);
    }

    public static final Creator<UniteCardActiveResult> CREATOR = new Creator<UniteCardActiveResult>() {
        @Override
        public UniteCardActiveResult createFromParcel(Parcel source) {
            return new UniteCardActiveResult(source);
        }

        @Override
        public UniteCardActiveResult[] newArray(int size) {
            return new UniteCardActiveResult[size];
        }
    };

    public UniteCardActiveResult() {
    }

    public UniteCardActiveResult(Parcel in) {
        // The single readString matches the single writeString, so any new field must follow the
        // same order on both sides. A null string round-trips as null.
        this.activeData = in.readString();
    }
}
