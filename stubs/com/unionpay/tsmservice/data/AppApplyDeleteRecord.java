// Stand-in for the UnionPay TSM add-on SDK's AppApplyDeleteRecord (com.unionpay.tsmservice, not
// served): the outcome of a deletion screen.
package com.unionpay.tsmservice.data;

import android.os.Parcel;
import android.os.Parcelable;
import com.unionpay.tsmservice.AppID;

public class AppApplyDeleteRecord implements Parcelable {
    private final AppID appId;
    private final String status;

    public AppApplyDeleteRecord(AppID appId, String status) {
        this.appId = appId;
        this.status = status;
    }

    public AppID getAppId() {
        return appId;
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
        dest.writeParcelable(appId, flags);
        dest.writeString(status);
    }

    public static final Parcelable.Creator<AppApplyDeleteRecord> CREATOR = new Parcelable.Creator<AppApplyDeleteRecord>() {
        @Override
        public AppApplyDeleteRecord createFromParcel(Parcel in) {
            return new AppApplyDeleteRecord((AppID) in.readParcelable(AppID.class.getClassLoader()),
                    in.readString());
        }

        @Override
        public AppApplyDeleteRecord[] newArray(int size) {
            return new AppApplyDeleteRecord[size];
        }
    };
}
