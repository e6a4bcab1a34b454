// Stand-in for the UnionPay TSM add-on SDK's GetAccountBalanceRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class GetAccountBalanceRequestParams extends RequestParams {

    public static final Parcelable.Creator<GetAccountBalanceRequestParams> CREATOR = new Parcelable.Creator<GetAccountBalanceRequestParams>() {
        @Override
        public GetAccountBalanceRequestParams createFromParcel(Parcel in) {
            return new GetAccountBalanceRequestParams();
        }

        @Override
        public GetAccountBalanceRequestParams[] newArray(int size) {
            return new GetAccountBalanceRequestParams[size];
        }
    };
}
