/*
 * Carries a card number and an activation code as a Parcelable request. writeToParcel writes the
 * superclass part, then cardNo, then activeCode. CREATOR rebuilds instances through the Parcel
 * constructor, and getters and setters expose both strings.
 */
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class UniteCardActiveRequestParams extends RequestParams
{
    private String cardNo;
    private String activeCode;

    public UniteCardActiveRequestParams() { }

    /**
     * Reads cardNo before activeCode, the same order writeToParcel uses after the superclass part;
     * swapping either side would exchange the two values.
     */
    public UniteCardActiveRequestParams( Parcel in )
    {
        cardNo = in.readString();
        activeCode = in.readString();
    }

    public String getCardNo()
    {
        return cardNo;
    }

    public void setCardNo( String cardNo )
    {
        this.cardNo = cardNo;
    }

    public String getActiveCode()
    {
        return activeCode;
    }

    public void setActiveCode( String activeCode )
    {
        this.activeCode = activeCode;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        super.writeToParcel( dest, flags );
        dest.writeString( cardNo );
        dest.writeString( activeCode );
    }

    public static final Parcelable.Creator<UniteCardActiveRequestParams> CREATOR = new Parcelable.Creator<UniteCardActiveRequestParams>()
    {
        @Override
        public UniteCardActiveRequestParams createFromParcel( Parcel in )
        {
            return new UniteCardActiveRequestParams( in );
        }

        @Override
        public UniteCardActiveRequestParams[] newArray( int size )
        {
            return new UniteCardActiveRequestParams[size];
        }
    };

}
