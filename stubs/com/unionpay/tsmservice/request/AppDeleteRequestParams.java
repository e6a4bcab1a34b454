// Stand-in for the UnionPay TSM add-on SDK's AppDeleteRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class AppDeleteRequestParams extends RequestParams {

    public static final Parcelable.Creator<AppDeleteRequestParams> CREATOR = new Parcelable.Creator<AppDeleteRequestParams>() {
        @Override
        public AppDeleteRequestParams createFromParcel(Parcel in) {
            return new AppDeleteRequestParams();
        }

        @Override
        public AppDeleteRequestParams[] newArray(int size) {
            return new AppDeleteRequestParams[size];
        }
    };
}
