/*
 * Carries an AppID and an apply token across a Parcel. writeToParcel writes the superclass part,
 * then appId, then applyToken. The Parcel constructor reads appId with AppID's class loader and
 * then applyToken, and CREATOR rebuilds instances through it. With no accessors, the fields can
 * only be filled from a Parcel.
 */
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.AppID;

public class OpenCardApplyActivityRequestParams extends RequestParams
{
    private AppID appId;
    private String applyToken;

    public OpenCardApplyActivityRequestParams(){

    }
    public OpenCardApplyActivityRequestParams(Parcel in){
        appId = in.readParcelable( AppID.class.getClassLoader() );
        applyToken = in.readString();
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        super.writeToParcel( dest, flags );
        dest.writeParcelable( appId, flags );
        dest.writeString( applyToken );
    }

    public static final Parcelable.Creator<OpenCardApplyActivityRequestParams> CREATOR = new Parcelable.Creator<OpenCardApplyActivityRequestParams>()
    {
        @Override
        public OpenCardApplyActivityRequestParams createFromParcel( Parcel in )
        {
            return new OpenCardApplyActivityRequestParams( in );
        }

        @Override
        public OpenCardApplyActivityRequestParams[] newArray( int size )
        {
            return new OpenCardApplyActivityRequestParams[size];
        }
    };
}
