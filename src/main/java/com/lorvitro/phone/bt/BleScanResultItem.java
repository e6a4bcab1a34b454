package com.lorvitro.phone.bt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One device found by the LE scan: its name, address and serial number. Carried to the client
 * through ISppCallback.onDeviceFound, so it is written and read in the order name, address, sn.
 */
public class BleScanResultItem
	implements Parcelable
{
	private String name;
	private String address;
	private String sn;

	protected BleScanResultItem(Parcel in) {
		name = in.readString();
		address = in.readString();
		sn = in.readString();
	}

	public BleScanResultItem(String name, String address, String sn)
	{
		this.name = name;
		this.address = address;
		this.sn = sn;
	}

	public String getName()
	{
		return name;
	}

	public String getAddress()
	{
		return address;
	}

	public String getSn()
	{
		return sn;
	}

	public static final Parcelable.Creator<BleScanResultItem> CREATOR = new Parcelable.Creator<BleScanResultItem>() {
		public BleScanResultItem createFromParcel(Parcel in)
		{
			return new BleScanResultItem(in);
		}

		public BleScanResultItem[] newArray(int size)
		{
			return new BleScanResultItem[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public String toString()
	{
		return name + ", " + address + ", " + sn;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(sn);
	}

}
