// Stand-in for the UnionPay TSM add-on SDK's GetAppDetailRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class GetAppDetailRequestParams extends RequestParams {

    public static final Parcelable.Creator<GetAppDetailRequestParams> CREATOR = new Parcelable.Creator<GetAppDetailRequestParams>() {
        @Override
        public GetAppDetailRequestParams createFromParcel(Parcel in) {
            return new GetAppDetailRequestParams();
        }

        @Override
        public GetAppDetailRequestParams[] newArray(int size) {
            return new GetAppDetailRequestParams[size];
        }
    };
}
