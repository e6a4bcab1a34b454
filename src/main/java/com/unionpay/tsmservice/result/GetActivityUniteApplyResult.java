/*
 * Carries one AppUniteApplyRecord, the joint application record, between processes. writeToParcel
 * stores it as a nested Parcelable, CREATOR passes the incoming Parcel to the reading constructor,
 * and the getter returns the restored record. There is no setter, so only a Parcel fills the
 * field.
 */
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.data.AppUniteApplyRecord;

/**
 * 获取联合申办单记录的返回结果类。
 */
public class GetActivityUniteApplyResult implements Parcelable {
    private AppUniteApplyRecord appUniteApplyRecord;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.appUniteApplyRecord, i);
    }

    public static final Creator<GetActivityUniteApplyResult> CREATOR = new Creator<GetActivityUniteApplyResult>() {
        @Override
        public GetActivityUniteApplyResult createFromParcel(Parcel source) {
            return new GetActivityUniteApplyResult(source);
        }

        @Override
        public GetActivityUniteApplyResult[] newArray(int size) {
            return new GetActivityUniteApplyResult[size];
        }
    };

    public GetActivityUniteApplyResult() {
    }

    public GetActivityUniteApplyResult(Parcel in) {
        // Reads back the single value writeToParcel wrote, using AppUniteApplyRecord's class
        // loader. A null written by the sender stays null, as does the field after the no-argument
        // constructor.
        this.appUniteApplyRecord = in.readParcelable(AppUniteApplyRecord.class.getClassLoader());
    }
    /**
     * 获取联合申办单记录信息。
     * @return AppUniteApplyRecord.联合申办单记录信息。
     */
    public AppUniteApplyRecord getAppUniteApplyRecord() {
        return appUniteApplyRecord;
    }
}
