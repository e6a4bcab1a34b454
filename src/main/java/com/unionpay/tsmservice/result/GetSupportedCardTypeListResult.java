/*
 * Carries the supported card types as a CardTypeListItem array across a Parcel. writeToParcel
 * writes it as a typed array, and CREATOR sends the Parcel to the reading constructor, which
 * rebuilds each element with CardTypeListItem.CREATOR. getCardTypeList returns that same array,
 * not a copy.
 */
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.data.CardTypeListItem;

/**
 * 获取支持的card类型列表接口getSupportedCardTypeList返回结果类。
 */
public class GetSupportedCardTypeListResult implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedArray(this.cardTypeList,i);
    }

    public static final Creator<GetSupportedCardTypeListResult> CREATOR = new Creator<GetSupportedCardTypeListResult>() {
        @Override
        public GetSupportedCardTypeListResult createFromParcel(Parcel source) {
            return new GetSupportedCardTypeListResult(source);
        }

        @Override
        public GetSupportedCardTypeListResult[] newArray(int size) {
            return new GetSupportedCardTypeListResult[size];
        }
    };
    
    private CardTypeListItem[] cardTypeList;

    public GetSupportedCardTypeListResult() {
    }

    public GetSupportedCardTypeListResult(Parcel in) {
        // createTypedArray first reads the length that writeTypedArray wrote, then each element. A
        // null array on the sending side comes back null, and an empty one comes back as a
        // zero-length array.
        cardTypeList = in.createTypedArray(CardTypeListItem.CREATOR);
    }

    /**
     * 获取支持的card类型列表
     * @return CardTypeListItem[].支持的card类型列表
     */
    public CardTypeListItem[] getCardTypeList() {
        return cardTypeList;
    }
}
