// Stand-in for the UnionPay TSM add-on SDK's CheckBinCodeInfo (com.unionpay.tsmservice, not
// served): what the TSM knows of a card number.
package com.unionpay.tsmservice.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckBinCodeInfo implements Parcelable {
    /** Url of the bank's agreement. */
    private final String protocolUrl;
    private final String issuerName;
    private final String cardType;
    private final String iconUrl;

    public CheckBinCodeInfo(String protocolUrl, String issuerName, String cardType, String iconUrl) {
        this.protocolUrl = protocolUrl;
        this.issuerName = issuerName;
        this.cardType = cardType;
        this.iconUrl = iconUrl;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getCardType() {
        return cardType;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(protocolUrl);
        dest.writeString(issuerName);
        dest.writeString(cardType);
        dest.writeString(iconUrl);
    }

    public static final Parcelable.Creator<CheckBinCodeInfo> CREATOR = new Parcelable.Creator<CheckBinCodeInfo>() {
        @Override
        public CheckBinCodeInfo createFromParcel(Parcel in) {
            return new CheckBinCodeInfo(in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString());
        }

        @Override
        public CheckBinCodeInfo[] newArray(int size) {
            return new CheckBinCodeInfo[size];
        }
    };
}
