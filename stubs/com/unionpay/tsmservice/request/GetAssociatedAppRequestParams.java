// Stand-in for the UnionPay TSM add-on SDK's GetAssociatedAppRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class GetAssociatedAppRequestParams extends RequestParams {

    public static final Parcelable.Creator<GetAssociatedAppRequestParams> CREATOR = new Parcelable.Creator<GetAssociatedAppRequestParams>() {
        @Override
        public GetAssociatedAppRequestParams createFromParcel(Parcel in) {
            return new GetAssociatedAppRequestParams();
        }

        @Override
        public GetAssociatedAppRequestParams[] newArray(int size) {
            return new GetAssociatedAppRequestParams[size];
        }
    };
}
