// Stand-in for the UnionPay TSM add-on SDK's GetAppListRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class GetAppListRequestParams extends RequestParams {

    public static final Parcelable.Creator<GetAppListRequestParams> CREATOR = new Parcelable.Creator<GetAppListRequestParams>() {
        @Override
        public GetAppListRequestParams createFromParcel(Parcel in) {
            return new GetAppListRequestParams();
        }

        @Override
        public GetAppListRequestParams[] newArray(int size) {
            return new GetAppListRequestParams[size];
        }
    };
}
