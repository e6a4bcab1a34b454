// Stand-in for the UnionPay TSM add-on SDK's SMSAuthCodeInfo (com.unionpay.tsmservice, not
// served): where the activation code went.
package com.unionpay.tsmservice.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SMSAuthCodeInfo implements Parcelable {
    /** The masked number the code was sent to. */
    private final String mobile;

    public SMSAuthCodeInfo(String mobile) {
        this.mobile = mobile;
    }

    public String getMobile() {
        return mobile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mobile);
    }

    public static final Parcelable.Creator<SMSAuthCodeInfo> CREATOR = new Parcelable.Creator<SMSAuthCodeInfo>() {
        @Override
        public SMSAuthCodeInfo createFromParcel(Parcel in) {
            return new SMSAuthCodeInfo(in.readString());
        }

        @Override
        public SMSAuthCodeInfo[] newArray(int size) {
            return new SMSAuthCodeInfo[size];
        }
    };
}
