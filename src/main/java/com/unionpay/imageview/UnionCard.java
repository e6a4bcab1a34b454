package com.unionpay.imageview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One UnionPay card shown in the card stack and handed to the detail page (extra "curcard").
 * The fields keep the names the list uses; UnionAddCardActivity decides what goes into each.
 */
public class UnionCard implements Parcelable {
    private String cardNo;
    private String cardName;
    private String bankName;
    private String bankId;
    private long timestamp;
    private String logoUrl;
    private String imageUrl;
    private String expiry;
    private String cardFace;
    private String cardBack;
    private int status;
    private String description;
    private String remark;
    /** Colour resource for the card frame, or null to keep the frame's own colour. */
    private Integer cardType;

    public UnionCard(String cardName) {
        this.cardName = cardName;
    }

    protected UnionCard(Parcel in) {
        cardNo = in.readString();
        cardName = in.readString();
        bankName = in.readString();
        bankId = in.readString();
        timestamp = in.readLong();
        logoUrl = in.readString();
        imageUrl = in.readString();
        expiry = in.readString();
        cardFace = in.readString();
        cardBack = in.readString();
        status = in.readInt();
        description = in.readString();
        remark = in.readString();
        cardType = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNo);
        dest.writeString(cardName);
        dest.writeString(bankName);
        dest.writeString(bankId);
        dest.writeLong(timestamp);
        dest.writeString(logoUrl);
        dest.writeString(imageUrl);
        dest.writeString(expiry);
        dest.writeString(cardFace);
        dest.writeString(cardBack);
        dest.writeInt(status);
        dest.writeString(description);
        dest.writeString(remark);
        dest.writeValue(cardType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UnionCard> CREATOR = new Creator<UnionCard>() {
        @Override
        public UnionCard createFromParcel(Parcel in) {
            return new UnionCard(in);
        }

        @Override
        public UnionCard[] newArray(int size) {
            return new UnionCard[size];
        }
    };

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getCardFace() {
        return cardFace;
    }

    public void setCardFace(String cardFace) {
        this.cardFace = cardFace;
    }

    public String getCardBack() {
        return cardBack;
    }

    public void setCardBack(String cardBack) {
        this.cardBack = cardBack;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getCardType() {
        return cardType;
    }
}
