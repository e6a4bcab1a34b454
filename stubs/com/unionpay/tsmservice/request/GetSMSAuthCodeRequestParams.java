// Stand-in for the UnionPay TSM add-on SDK's GetSMSAuthCodeRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class GetSMSAuthCodeRequestParams extends RequestParams {

    public static final Parcelable.Creator<GetSMSAuthCodeRequestParams> CREATOR = new Parcelable.Creator<GetSMSAuthCodeRequestParams>() {
        @Override
        public GetSMSAuthCodeRequestParams createFromParcel(Parcel in) {
            return new GetSMSAuthCodeRequestParams();
        }

        @Override
        public GetSMSAuthCodeRequestParams[] newArray(int size) {
            return new GetSMSAuthCodeRequestParams[size];
        }
    };
}
