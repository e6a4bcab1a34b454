// Stand-in for the UnionPay TSM add-on SDK's RequestParams (com.unionpay.tsmservice, not served):
// the base of every request object. It carries no data of its own, so writeToParcel writes nothing.
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class RequestParams implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
