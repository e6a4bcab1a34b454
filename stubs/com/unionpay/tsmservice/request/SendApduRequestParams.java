// Stand-in for the UnionPay TSM add-on SDK's SendApduRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class SendApduRequestParams extends RequestParams {

    public static final Parcelable.Creator<SendApduRequestParams> CREATOR = new Parcelable.Creator<SendApduRequestParams>() {
        @Override
        public SendApduRequestParams createFromParcel(Parcel in) {
            return new SendApduRequestParams();
        }

        @Override
        public SendApduRequestParams[] newArray(int size) {
            return new SendApduRequestParams[size];
        }
    };
}
