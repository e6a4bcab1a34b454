// Stand-in for the UnionPay TSM add-on SDK's CardTypeListItem (com.unionpay.tsmservice, not
// served): one card type that can be added.
package com.unionpay.tsmservice.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CardTypeListItem implements Parcelable {
    private final String cardType;
    private final String issuerName;
    private final String iconUrl;

    public CardTypeListItem(String cardType, String issuerName, String iconUrl) {
        this.cardType = cardType;
        this.issuerName = issuerName;
        this.iconUrl = iconUrl;
    }

    public String getCardType() {
        return cardType;
    }

    public String getIssuerName() {
        return issuerName;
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
        dest.writeString(cardType);
        dest.writeString(issuerName);
        dest.writeString(iconUrl);
    }

    public static final Parcelable.Creator<CardTypeListItem> CREATOR = new Parcelable.Creator<CardTypeListItem>() {
        @Override
        public CardTypeListItem createFromParcel(Parcel in) {
            return new CardTypeListItem(in.readString(),
                    in.readString(),
                    in.readString());
        }

        @Override
        public CardTypeListItem[] newArray(int size) {
            return new CardTypeListItem[size];
        }
    };
}
