// Stand-in for the UnionPay TSM add-on SDK's ExecuteCmdRequestParams (com.unionpay.tsmservice, not served).
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class ExecuteCmdRequestParams extends RequestParams {
    private String ssid;
    private String tsmMessage;

    public ExecuteCmdRequestParams() {
    }

    ExecuteCmdRequestParams(Parcel in) {
        ssid = in.readString();
        tsmMessage = in.readString();
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }

    public void setTsmMessage(String tsmMessage) {
        this.tsmMessage = tsmMessage;
    }

    public String getTsmMessage() {
        return tsmMessage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(tsmMessage);
    }

    public static final Parcelable.Creator<ExecuteCmdRequestParams> CREATOR = new Parcelable.Creator<ExecuteCmdRequestParams>() {
        @Override
        public ExecuteCmdRequestParams createFromParcel(Parcel in) {
            return new ExecuteCmdRequestParams(in);
        }

        @Override
        public ExecuteCmdRequestParams[] newArray(int size) {
            return new ExecuteCmdRequestParams[size];
        }
    };
}
