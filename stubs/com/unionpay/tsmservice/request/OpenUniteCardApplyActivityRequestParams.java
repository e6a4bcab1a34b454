// Stand-in for the UnionPay TSM add-on SDK's OpenUniteCardApplyActivityRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class OpenUniteCardApplyActivityRequestParams extends RequestParams {

    public static final Parcelable.Creator<OpenUniteCardApplyActivityRequestParams> CREATOR = new Parcelable.Creator<OpenUniteCardApplyActivityRequestParams>() {
        @Override
        public OpenUniteCardApplyActivityRequestParams createFromParcel(Parcel in) {
            return new OpenUniteCardApplyActivityRequestParams();
        }

        @Override
        public OpenUniteCardApplyActivityRequestParams[] newArray(int size) {
            return new OpenUniteCardApplyActivityRequestParams[size];
        }
    };
}
