// Stand-in for the UnionPay TSM add-on SDK's InitRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class InitRequestParams extends RequestParams {
    private int type;

    public InitRequestParams() {
    }

    InitRequestParams(Parcel in) {
        type = in.readInt();
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<InitRequestParams> CREATOR = new Parcelable.Creator<InitRequestParams>() {
        @Override
        public InitRequestParams createFromParcel(Parcel in) {
            return new InitRequestParams(in);
        }

        @Override
        public InitRequestParams[] newArray(int size) {
            return new InitRequestParams[size];
        }
    };
}
