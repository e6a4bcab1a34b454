// Stand-in for the UnionPay TSM add-on SDK's AppDataUpdateRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class AppDataUpdateRequestParams extends RequestParams {

    public static final Parcelable.Creator<AppDataUpdateRequestParams> CREATOR = new Parcelable.Creator<AppDataUpdateRequestParams>() {
        @Override
        public AppDataUpdateRequestParams createFromParcel(Parcel in) {
            return new AppDataUpdateRequestParams();
        }

        @Override
        public AppDataUpdateRequestParams[] newArray(int size) {
            return new AppDataUpdateRequestParams[size];
        }
    };
}
