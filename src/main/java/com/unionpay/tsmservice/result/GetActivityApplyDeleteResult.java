/*
 * Carries one AppApplyDeleteRecord, the delete-application record, between processes.
 * writeToParcel stores it as a nested Parcelable, CREATOR passes the incoming Parcel to the
 * reading constructor, and the getter returns the restored record. There is no setter, so only a
 * Parcel fills the field.
 */
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.data.AppApplyDeleteRecord;

/**
 * 获取删除申请单记录的返回结果类。
 */
public class GetActivityApplyDeleteResult implements Parcelable {
    private AppApplyDeleteRecord appApplyDeleteRecord;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.appApplyDeleteRecord, i);
    }

    public static final Creator<GetActivityApplyDeleteResult> CREATOR = new Creator<GetActivityApplyDeleteResult>() {
        @Override
        public GetActivityApplyDeleteResult createFromParcel(Parcel source) {
            return new GetActivityApplyDeleteResult(source);
        }

        @Override
        public GetActivityApplyDeleteResult[] newArray(int size) {
            return new GetActivityApplyDeleteResult[size];
        }
    };

    public GetActivityApplyDeleteResult() {
    }

    public GetActivityApplyDeleteResult(Parcel in) {
        // Reads back the single value writeToParcel wrote, using AppApplyDeleteRecord's class
        // loader. A null written by the sender stays null, as does the field after the no-argument
        // constructor.
        this.appApplyDeleteRecord = in.readParcelable(AppApplyDeleteRecord.class.getClassLoader());
    }
    /**
     * 获取删除申请单记录信息。
     * @return AppApplyDeleteRecord.删除申请单记录信息。
     */
    public AppApplyDeleteRecord getAppApplyDeleteRecord() {
        return appApplyDeleteRecord;
    }
}
