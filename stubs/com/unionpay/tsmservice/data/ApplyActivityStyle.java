// Stand-in for the UnionPay TSM add-on SDK's ApplyActivityStyle (com.unionpay.tsmservice, not
// served): the look of the SDK's card application screen. The stand-in shows no screen, so it
// carries nothing.
package com.unionpay.tsmservice.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ApplyActivityStyle implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<ApplyActivityStyle> CREATOR = new Parcelable.Creator<ApplyActivityStyle>() {
        @Override
        public ApplyActivityStyle createFromParcel(Parcel in) {
            return new ApplyActivityStyle();
        }

        @Override
        public ApplyActivityStyle[] newArray(int size) {
            return new ApplyActivityStyle[size];
        }
    };
}
