// Stand-in for the UnionPay TSM add-on SDK's AppUnlockRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class AppUnlockRequestParams extends RequestParams {

    public static final Parcelable.Creator<AppUnlockRequestParams> CREATOR = new Parcelable.Creator<AppUnlockRequestParams>() {
        @Override
        public AppUnlockRequestParams createFromParcel(Parcel in) {
            return new AppUnlockRequestParams();
        }

        @Override
        public AppUnlockRequestParams[] newArray(int size) {
            return new AppUnlockRequestParams[size];
        }
    };
}
