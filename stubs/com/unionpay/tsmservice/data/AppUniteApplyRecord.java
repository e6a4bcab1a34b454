// Stand-in for the UnionPay TSM add-on SDK's AppUniteApplyRecord (com.unionpay.tsmservice, not
// served): the outcome of the card application screen.
package com.unionpay.tsmservice.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AppUniteApplyRecord implements Parcelable {
    private final String mpanId;
    private final String appId;
    private final String cardIcon;
    private final String mpan;
    private final String pan;
    /** "success", "cancel" or "fail". */
    private final String applyResult;

    public AppUniteApplyRecord(String mpanId, String appId, String cardIcon, String mpan, String pan, String applyResult) {
        this.mpanId = mpanId;
        this.appId = appId;
        this.cardIcon = cardIcon;
        this.mpan = mpan;
        this.pan = pan;
        this.applyResult = applyResult;
    }

    public String getMpanId() {
        return mpanId;
    }

    public String getAppId() {
        return appId;
    }

    public String getCardIcon() {
        return cardIcon;
    }

    public String getMpan() {
        return mpan;
    }

    public String getPan() {
        return pan;
    }

    public String getApplyResult() {
        return applyResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mpanId);
        dest.writeString(appId);
        dest.writeString(cardIcon);
        dest.writeString(mpan);
        dest.writeString(pan);
        dest.writeString(applyResult);
    }

    public static final Parcelable.Creator<AppUniteApplyRecord> CREATOR = new Parcelable.Creator<AppUniteApplyRecord>() {
        @Override
        public AppUniteApplyRecord createFromParcel(Parcel in) {
            return new AppUniteApplyRecord(in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString());
        }

        @Override
        public AppUniteApplyRecord[] newArray(int size) {
            return new AppUniteApplyRecord[size];
        }
    };
}
