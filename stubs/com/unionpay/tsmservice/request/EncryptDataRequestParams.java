// Stand-in for the UnionPay TSM add-on SDK's EncryptDataRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class EncryptDataRequestParams extends RequestParams {
    private List<String> data;

    public EncryptDataRequestParams() {
    }

    EncryptDataRequestParams(Parcel in) {
        data = in.createStringArrayList();
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    public List<String> getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(data);
    }

    public static final Parcelable.Creator<EncryptDataRequestParams> CREATOR = new Parcelable.Creator<EncryptDataRequestParams>() {
        @Override
        public EncryptDataRequestParams createFromParcel(Parcel in) {
            return new EncryptDataRequestParams(in);
        }

        @Override
        public EncryptDataRequestParams[] newArray(int size) {
            return new EncryptDataRequestParams[size];
        }
    };
}
