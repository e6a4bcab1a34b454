/*
 * Bundles a card type, card number, mobile, name, an ApplyActivityStyle, a risk level, a channel
 * id and a source into one Parcelable request. writeToParcel writes the superclass part and then
 * these fields in a fixed order, and the Parcel constructor follows that order when reading them
 * back. CREATOR rebuilds instances through that constructor.
 */
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.data.ApplyActivityStyle;

public class OpenUniteCardApplyActivityWithRiskInfoRequestParams extends RequestParams{
    private String cardType;
    private String cardNo;
    private String mobile;
    private String name;
    /**
     * Defaults to 4 when the instance is built with the no-arg constructor; an instance built from
     * a Parcel takes the parceled value instead.
     */
    private int riskLevel = 4;
    private ApplyActivityStyle applyStyle;
    /**
     * channelId and source start as empty strings rather than null, so an unset instance parcels
     * two empty strings.
     */
    private String channelId = "";
    private String source = "";

    public OpenUniteCardApplyActivityWithRiskInfoRequestParams(){}

    /**
     * Reads in the same order as writeToParcel: four strings, the style, the int, then two
     * strings. A new field must go at the same position in both methods.
     */
    public OpenUniteCardApplyActivityWithRiskInfoRequestParams(Parcel in){
        cardType = in.readString();
        cardNo = in.readString();
        mobile = in.readString();
        name = in.readString();
        applyStyle = in.readParcelable( ApplyActivityStyle.class.getClassLoader() );
        riskLevel = in.readInt();
        channelId = in.readString();
        source = in.readString();
    }

    public ApplyActivityStyle getApplyStyle()
    {
        return applyStyle;
    }

    public void setRiskLevel( int riskLevel )
    {
        this.riskLevel = riskLevel;
    }

    public void setApplyStyle( ApplyActivityStyle applyStyle )
    {
        this.applyStyle = applyStyle;
    }

    public void setCardType( String cardType )
    {
        this.cardType = cardType;
    }

    public String getCardType()
    {
        return cardType;
    }

    public void setCardNo( String cardNo )
    {
        this.cardNo = cardNo;
    }

    public String getCardNo()
    {
        return cardNo;
    }

    public void setMobile( String mobile )
    {
        this.mobile = mobile;
    }

    public String getMobile()
    {
        return mobile;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public int getRiskLevel() {
        return riskLevel;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getSource() {
        return source;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        super.writeToParcel( dest, flags );
        dest.writeString(cardType);
        dest.writeString(cardNo);
        dest.writeString(mobile);
        dest.writeString(name);
        // A null applyStyle is written as a null marker and read back as null.
        dest.writeParcelable(applyStyle, flags);
        dest.writeInt(riskLevel);
        dest.writeString(channelId);
        dest.writeString(source);
    }

    public static final Parcelable.Creator<OpenUniteCardApplyActivityWithRiskInfoRequestParams> CREATOR = new Parcelable.Creator<OpenUniteCardApplyActivityWithRiskInfoRequestParams>()
    {
        @Override
        public OpenUniteCardApplyActivityWithRiskInfoRequestParams createFromParcel( Parcel in )
        {
            return new OpenUniteCardApplyActivityWithRiskInfoRequestParams( in );
        }

        @Override
        public OpenUniteCardApplyActivityWithRiskInfoRequestParams[] newArray( int size )
        {
            return new OpenUniteCardApplyActivityWithRiskInfoRequestParams[size];
        }
    };
}
