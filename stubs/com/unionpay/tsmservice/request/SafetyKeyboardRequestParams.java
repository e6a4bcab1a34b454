// Stand-in for the UnionPay TSM add-on SDK's SafetyKeyboardRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class SafetyKeyboardRequestParams extends RequestParams {

    public static final Parcelable.Creator<SafetyKeyboardRequestParams> CREATOR = new Parcelable.Creator<SafetyKeyboardRequestParams>() {
        @Override
        public SafetyKeyboardRequestParams createFromParcel(Parcel in) {
            return new SafetyKeyboardRequestParams();
        }

        @Override
        public SafetyKeyboardRequestParams[] newArray(int size) {
            return new SafetyKeyboardRequestParams[size];
        }
    };
}
