// Stand-in for the UnionPay TSM add-on SDK's AppDownloadApplyRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class AppDownloadApplyRequestParams extends RequestParams {

    public static final Parcelable.Creator<AppDownloadApplyRequestParams> CREATOR = new Parcelable.Creator<AppDownloadApplyRequestParams>() {
        @Override
        public AppDownloadApplyRequestParams createFromParcel(Parcel in) {
            return new AppDownloadApplyRequestParams();
        }

        @Override
        public AppDownloadApplyRequestParams[] newArray(int size) {
            return new AppDownloadApplyRequestParams[size];
        }
    };
}
