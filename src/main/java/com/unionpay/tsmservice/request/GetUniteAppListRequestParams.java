/*
 * Carries an array of app ids across a Parcel. writeToParcel writes only the array, and the Parcel
 * constructor reads only the array back, so the two stay in step. describeContents reports no
 * special contents, and CREATOR rebuilds instances through the Parcel constructor.
 */
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class GetUniteAppListRequestParams extends RequestParams 
	implements Parcelable
{
	private String[] appIds;
	
	
	public GetUniteAppListRequestParams() {}
	
	public GetUniteAppListRequestParams( Parcel in )
	{
		appIds = in.createStringArray();
	}
	
	public void setAppIds( String[] appids )
	{
		appIds = appids;
	}
	
	public String[] getAppIds()
	{
		return appIds;
	}
	
	@Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // A null array is written as a null marker, and createStringArray then returns null, so an
        // unset array arrives as null.
        dest.writeStringArray( appIds );
    }
	
	
    public static final Parcelable.Creator<GetUniteAppListRequestParams> CREATOR = new Parcelable.Creator<GetUniteAppListRequestParams>()
    {
        @Override
        public GetUniteAppListRequestParams createFromParcel( Parcel in )
        {
            return new GetUniteAppListRequestParams( in );
        }

        @Override
        public GetUniteAppListRequestParams[] newArray( int size )
        {
            return new GetUniteAppListRequestParams[size];
        }
    };
}
