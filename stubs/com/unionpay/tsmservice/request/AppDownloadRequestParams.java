// Stand-in for the UnionPay TSM add-on SDK's AppDownloadRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class AppDownloadRequestParams extends RequestParams {

    public static final Parcelable.Creator<AppDownloadRequestParams> CREATOR = new Parcelable.Creator<AppDownloadRequestParams>() {
        @Override
        public AppDownloadRequestParams createFromParcel(Parcel in) {
            return new AppDownloadRequestParams();
        }

        @Override
        public AppDownloadRequestParams[] newArray(int size) {
            return new AppDownloadRequestParams[size];
        }
    };
}
