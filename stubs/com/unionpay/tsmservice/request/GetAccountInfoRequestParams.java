// Stand-in for the UnionPay TSM add-on SDK's GetAccountInfoRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class GetAccountInfoRequestParams extends RequestParams {

    public static final Parcelable.Creator<GetAccountInfoRequestParams> CREATOR = new Parcelable.Creator<GetAccountInfoRequestParams>() {
        @Override
        public GetAccountInfoRequestParams createFromParcel(Parcel in) {
            return new GetAccountInfoRequestParams();
        }

        @Override
        public GetAccountInfoRequestParams[] newArray(int size) {
            return new GetAccountInfoRequestParams[size];
        }
    };
}
