/*
 * Carries one app id for a delete request as a Parcelable. writeToParcel writes the superclass
 * part and then appId, and the Parcel constructor reads appId back as a single string. CREATOR
 * builds instances through that constructor, and the getter and setter expose the value.
 */
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class UniteAppDeleteRequestParams extends RequestParams
{
    private String appId;

    public UniteAppDeleteRequestParams() { }

    public UniteAppDeleteRequestParams( Parcel in )
    {
        appId = in.readString();
    }

    public String getAppId()
    {
        return appId;
    }

    public void setAppId( String appId )
    {
        this.appId = appId;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        super.writeToParcel( dest, flags );
        dest.writeString( appId );
    }

    public static final Parcelable.Creator<UniteAppDeleteRequestParams> CREATOR = new Parcelable.Creator<UniteAppDeleteRequestParams>()
    {
        @Override
        public UniteAppDeleteRequestParams createFromParcel( Parcel in )
        {
            return new UniteAppDeleteRequestParams( in );
        }

        @Override
        public UniteAppDeleteRequestParams[] newArray( int size )
        {
            return new UniteAppDeleteRequestParams[size];
        }
    };

}
