/*
 * Carries the application list as a UniteAppDetail array across a Parcel. writeToParcel writes it
 * as a typed array, and CREATOR routes the Parcel to the reading constructor, which rebuilds it
 * with UniteAppDetail.CREATOR. getUniteAppList returns the array itself.
 */
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.data.UniteAppDetail;

/**
 * 获取应用列表接口getUniteAppList返回结果类。
 */
public class GetUniteAppListResult implements Parcelable {
    private UniteAppDetail[] uniteAppList;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedArray(this.uniteAppList, i);
    }

    public static final Creator<GetUniteAppListResult> CREATOR = new Creator<GetUniteAppListResult>() {
        @Override
        public GetUniteAppListResult createFromParcel(Parcel source) {
            return new GetUniteAppListResult(source);
        }

        @Override
        public GetUniteAppListResult[] newArray(int size) {
            return new GetUniteAppListResult[size];
        }
    };

    public GetUniteAppListResult() {
    }

    public GetUniteAppListResult(Parcel in) {
        // Mirrors writeTypedArray: a null array comes back null and an empty array comes back with
        // length zero. The no-argument constructor leaves the field null.
        this.uniteAppList = in.createTypedArray(UniteAppDetail.CREATOR);
    }
    /**
     * 获取应用列表结果信息。
     * @return UniteAppDetail[] 应用信息列表。
     */
    public UniteAppDetail[] getUniteAppList() {
        return uniteAppList;
    }
}
