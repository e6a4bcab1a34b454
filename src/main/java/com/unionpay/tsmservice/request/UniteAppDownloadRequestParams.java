/*
 * Carries one app id for a download request as a Parcelable. writeToParcel writes the superclass
 * part and then appId, and the Parcel constructor reads appId back as a single string. CREATOR
 * builds instances through that constructor, and the getter and setter expose the value.
 */
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class UniteAppDownloadRequestParams extends RequestParams
{
    private String appId;

    public UniteAppDownloadRequestParams() { }

    public UniteAppDownloadRequestParams( Parcel in )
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

    public static final Parcelable.Creator<UniteAppDownloadRequestParams> CREATOR = new Parcelable.Creator<UniteAppDownloadRequestParams>()
    {
        @Override
        public UniteAppDownloadRequestParams createFromParcel( Parcel in )
        {
            return new UniteAppDownloadRequestParams( in );
        }

        @Override
        public UniteAppDownloadRequestParams[] newArray( int size )
        {
            return new UniteAppDownloadRequestParams[size];
        }
    };
}
