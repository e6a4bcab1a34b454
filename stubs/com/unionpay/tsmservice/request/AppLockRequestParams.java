// Stand-in for the UnionPay TSM add-on SDK's AppLockRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class AppLockRequestParams extends RequestParams {

    public static final Parcelable.Creator<AppLockRequestParams> CREATOR = new Parcelable.Creator<AppLockRequestParams>() {
        @Override
        public AppLockRequestParams createFromParcel(Parcel in) {
            return new AppLockRequestParams();
        }

        @Override
        public AppLockRequestParams[] newArray(int size) {
            return new AppLockRequestParams[size];
        }
    };
}
