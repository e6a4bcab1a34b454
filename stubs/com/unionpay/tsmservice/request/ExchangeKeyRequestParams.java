// Stand-in for the UnionPay TSM add-on SDK's ExchangeKeyRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class ExchangeKeyRequestParams extends RequestParams {

    public static final Parcelable.Creator<ExchangeKeyRequestParams> CREATOR = new Parcelable.Creator<ExchangeKeyRequestParams>() {
        @Override
        public ExchangeKeyRequestParams createFromParcel(Parcel in) {
            return new ExchangeKeyRequestParams();
        }

        @Override
        public ExchangeKeyRequestParams[] newArray(int size) {
            return new ExchangeKeyRequestParams[size];
        }
    };
}
