// Stand-in for the UnionPay TSM add-on SDK's GetTransRecordRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class GetTransRecordRequestParams extends RequestParams {

    public static final Parcelable.Creator<GetTransRecordRequestParams> CREATOR = new Parcelable.Creator<GetTransRecordRequestParams>() {
        @Override
        public GetTransRecordRequestParams createFromParcel(Parcel in) {
            return new GetTransRecordRequestParams();
        }

        @Override
        public GetTransRecordRequestParams[] newArray(int size) {
            return new GetTransRecordRequestParams[size];
        }
    };
}
