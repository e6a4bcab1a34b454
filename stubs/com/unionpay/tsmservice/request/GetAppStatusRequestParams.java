// Stand-in for the UnionPay TSM add-on SDK's GetAppStatusRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class GetAppStatusRequestParams extends RequestParams {

    public static final Parcelable.Creator<GetAppStatusRequestParams> CREATOR = new Parcelable.Creator<GetAppStatusRequestParams>() {
        @Override
        public GetAppStatusRequestParams createFromParcel(Parcel in) {
            return new GetAppStatusRequestParams();
        }

        @Override
        public GetAppStatusRequestParams[] newArray(int size) {
            return new GetAppStatusRequestParams[size];
        }
    };
}
