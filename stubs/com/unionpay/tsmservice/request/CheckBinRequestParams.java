// Stand-in for the UnionPay TSM add-on SDK's CheckBinRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckBinRequestParams extends RequestParams {
    private String cardNo;

    public CheckBinRequestParams() {
    }

    CheckBinRequestParams(Parcel in) {
        cardNo = in.readString();
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNo);
    }

    public static final Parcelable.Creator<CheckBinRequestParams> CREATOR = new Parcelable.Creator<CheckBinRequestParams>() {
        @Override
        public CheckBinRequestParams createFromParcel(Parcel in) {
            return new CheckBinRequestParams(in);
        }

        @Override
        public CheckBinRequestParams[] newArray(int size) {
            return new CheckBinRequestParams[size];
        }
    };
}
