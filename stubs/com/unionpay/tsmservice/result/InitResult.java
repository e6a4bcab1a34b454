// Stand-in for the UnionPay TSM add-on SDK's InitResult (com.unionpay.tsmservice, not served): the
// answer to init.
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;
import com.unionpay.tsmservice.data.UpdateInfo;

public class InitResult implements Parcelable {
    private final UpdateInfo updateInfo;

    public InitResult(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(updateInfo, flags);
    }

    public static final Parcelable.Creator<InitResult> CREATOR = new Parcelable.Creator<InitResult>() {
        @Override
        public InitResult createFromParcel(Parcel in) {
            return new InitResult((UpdateInfo) in.readParcelable(UpdateInfo.class.getClassLoader()));
        }

        @Override
        public InitResult[] newArray(int size) {
            return new InitResult[size];
        }
    };
}
