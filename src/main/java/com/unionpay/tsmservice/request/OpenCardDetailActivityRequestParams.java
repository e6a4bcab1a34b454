/*
 * Carries a single AppID across a Parcel. writeToParcel writes the superclass part and then the
 * AppID, which the Parcel constructor reads back using AppID's class loader. CREATOR rebuilds
 * instances through that constructor. With no accessors, appId can only be filled from a Parcel.
 */
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.AppID;

public class OpenCardDetailActivityRequestParams extends RequestParams
{

    private AppID appId;

    public OpenCardDetailActivityRequestParams() {}
    
    public OpenCardDetailActivityRequestParams( Parcel in )
    {
        appId = in.readParcelable( AppID.class.getClassLoader() );
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        super.writeToParcel( dest, flags );
        dest.writeParcelable( appId, flags );
    }
    
    public static final Parcelable.Creator<OpenCardDetailActivityRequestParams> CREATOR = new Parcelable.Creator<OpenCardDetailActivityRequestParams>()
    {
        @Override
        public OpenCardDetailActivityRequestParams createFromParcel( Parcel in )
        {
            return new OpenCardDetailActivityRequestParams( in );
        }

        @Override
        public OpenCardDetailActivityRequestParams[] newArray( int size )
        {
            return new OpenCardDetailActivityRequestParams[size];
        }
    };
}
