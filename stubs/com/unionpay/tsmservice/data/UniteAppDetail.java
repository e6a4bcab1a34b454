// Stand-in for the UnionPay TSM add-on SDK's UniteAppDetail (com.unionpay.tsmservice, not served):
// one card application that the TSM holds for the app.
package com.unionpay.tsmservice.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UniteAppDetail implements Parcelable {
    private final String appId;
    private final String appName;
    /** Url of the card face. */
    private final String appIcon;
    private final String issuerName;
    private final AppStatus appStatus;
    /** Id of the virtual card. */
    private final String mpanId;
    /** Number of the virtual card on the device. */
    private final String mpan;
    /** Number of the bank card it stands for. */
    private final String pan;
    private final String cardType;
    private final String callCenterNumber;

    public UniteAppDetail(String appId, String appName, String appIcon, String issuerName, AppStatus appStatus, String mpanId, String mpan, String pan, String cardType, String callCenterNumber) {
        this.appId = appId;
        this.appName = appName;
        this.appIcon = appIcon;
        this.issuerName = issuerName;
        this.appStatus = appStatus;
        this.mpanId = mpanId;
        this.mpan = mpan;
        this.pan = pan;
        this.cardType = cardType;
        this.callCenterNumber = callCenterNumber;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public AppStatus getAppStatus() {
        return appStatus;
    }

    public String getMpanId() {
        return mpanId;
    }

    public String getMpan() {
        return mpan;
    }

    public String getPan() {
        return pan;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCallCenterNumber() {
        return callCenterNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(appName);
        dest.writeString(appIcon);
        dest.writeString(issuerName);
        dest.writeParcelable(appStatus, flags);
        dest.writeString(mpanId);
        dest.writeString(mpan);
        dest.writeString(pan);
        dest.writeString(cardType);
        dest.writeString(callCenterNumber);
    }

    public static final Parcelable.Creator<UniteAppDetail> CREATOR = new Parcelable.Creator<UniteAppDetail>() {
        @Override
        public UniteAppDetail createFromParcel(Parcel in) {
            return new UniteAppDetail(in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    (AppStatus) in.readParcelable(AppStatus.class.getClassLoader()),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString());
        }

        @Override
        public UniteAppDetail[] newArray(int size) {
            return new UniteAppDetail[size];
        }
    };
}
