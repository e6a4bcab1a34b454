// Stand-in for the UnionPay TSM add-on SDK's AppStatus (com.unionpay.tsmservice, not served): the
// state of a card application: "03" applied, "02" downloaded, "05" activated.
package com.unionpay.tsmservice.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AppStatus implements Parcelable {
    private final String status;

    public AppStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
    }

    public static final Parcelable.Creator<AppStatus> CREATOR = new Parcelable.Creator<AppStatus>() {
        @Override
        public AppStatus createFromParcel(Parcel in) {
            return new AppStatus(in.readString());
        }

        @Override
        public AppStatus[] newArray(int size) {
            return new AppStatus[size];
        }
    };
}
