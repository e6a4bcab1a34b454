// Stand-in for the UnionPay TSM add-on SDK's ECashTopUpRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class ECashTopUpRequestParams extends RequestParams {

    public static final Parcelable.Creator<ECashTopUpRequestParams> CREATOR = new Parcelable.Creator<ECashTopUpRequestParams>() {
        @Override
        public ECashTopUpRequestParams createFromParcel(Parcel in) {
            return new ECashTopUpRequestParams();
        }

        @Override
        public ECashTopUpRequestParams[] newArray(int size) {
            return new ECashTopUpRequestParams[size];
        }
    };
}
