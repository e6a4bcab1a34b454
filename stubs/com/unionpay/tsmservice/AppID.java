// Stand-in for the UnionPay TSM add-on SDK's AppID (com.unionpay.tsmservice, not served): the AID
// and version of a card application.
package com.unionpay.tsmservice;

import android.os.Parcel;
import android.os.Parcelable;

public class AppID implements Parcelable {
    private final String appAid;
    private final String appVersion;

    public AppID(String appAid, String appVersion) {
        this.appAid = appAid;
        this.appVersion = appVersion;
    }

    public String getAppAid() {
        return appAid;
    }

    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appAid);
        dest.writeString(appVersion);
    }

    public static final Parcelable.Creator<AppID> CREATOR = new Parcelable.Creator<AppID>() {
        @Override
        public AppID createFromParcel(Parcel in) {
            return new AppID(in.readString(), in.readString());
        }

        @Override
        public AppID[] newArray(int size) {
            return new AppID[size];
        }
    };
}
