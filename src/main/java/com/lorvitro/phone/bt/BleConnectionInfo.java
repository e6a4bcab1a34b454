/*
 * Parcelable pair of a device name and address, passed across the binder interfaces. Equality and
 * hashing look only at the address, so two entries with the same address but different names count
 * as one.
 */
package com.lorvitro.phone.bt;

import android.os.Parcel;
import android.os.Parcelable;

public class BleConnectionInfo 
	implements Parcelable
{
	private String name;
	private String address;
	
	/**
	 * Reads name then address, the same order writeToParcel writes them; changing one side without
	 * the other swaps the fields.
	 */
	protected BleConnectionInfo(Parcel in) {
		name = in.readString();
		address = in.readString();
	}
	
	public BleConnectionInfo(String name, String address)
	{
		this.name = name;
		this.address = address;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	public static final Parcelable.Creator<BleConnectionInfo> CREATOR = new Parcelable.Creator<BleConnectionInfo>() {
		public BleConnectionInfo createFromParcel(Parcel in)
		{
			return new BleConnectionInfo(in);
		}

		public BleConnectionInfo[] newArray(int size)
		{
			return new BleConnectionInfo[size];
		}
	};
	
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof BleConnectionInfo)) return false;
		// A null argument fails the instanceof test and returns false, but a null address on this
		// object throws NullPointerException.
		return address.equals(((BleConnectionInfo)o).getAddress());
	}
	
	@Override
	public int hashCode()
	{
		return address.hashCode();
	}
	
	@Override
	public String toString() 
	{
		return name + ", "+ address;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(name);
		dest.writeString(address);
	}

}
