// Stand-in for the UnionPay TSM add-on SDK's GetDefaultCardResult (com.unionpay.tsmservice, not
// served): the answer to getDefaultUniteCard.
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;

public class GetDefaultCardResult implements Parcelable {
    /** Id of the default card, null when none is set. */
    private final String appId;

    public GetDefaultCardResult(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
    }

    public static final Parcelable.Creator<GetDefaultCardResult> CREATOR = new Parcelable.Creator<GetDefaultCardResult>() {
        @Override
        public GetDefaultCardResult createFromParcel(Parcel in) {
            return new GetDefaultCardResult(in.readString());
        }

        @Override
        public GetDefaultCardResult[] newArray(int size) {
            return new GetDefaultCardResult[size];
        }
    };
}
