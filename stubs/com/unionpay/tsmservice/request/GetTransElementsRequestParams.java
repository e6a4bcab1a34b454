// Stand-in for the UnionPay TSM add-on SDK's GetTransElementsRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class GetTransElementsRequestParams extends RequestParams {

    public static final Parcelable.Creator<GetTransElementsRequestParams> CREATOR = new Parcelable.Creator<GetTransElementsRequestParams>() {
        @Override
        public GetTransElementsRequestParams createFromParcel(Parcel in) {
            return new GetTransElementsRequestParams();
        }

        @Override
        public GetTransElementsRequestParams[] newArray(int size) {
            return new GetTransElementsRequestParams[size];
        }
    };
}
