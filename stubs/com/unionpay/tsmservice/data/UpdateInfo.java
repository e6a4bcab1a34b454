// Stand-in for the UnionPay TSM add-on SDK's UpdateInfo (com.unionpay.tsmservice, not served):
// whether the TSM app must be updated ("02") and where from.
package com.unionpay.tsmservice.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateInfo implements Parcelable {
    private final String type;
    private final String downloadUrl;

    public UpdateInfo(String type, String downloadUrl) {
        this.type = type;
        this.downloadUrl = downloadUrl;
    }

    public String getType() {
        return type;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(downloadUrl);
    }

    public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in.readString(), in.readString());
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };
}
