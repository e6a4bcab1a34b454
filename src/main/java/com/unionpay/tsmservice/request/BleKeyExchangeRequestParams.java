/*
 * Carries one AppID for a key-exchange request across a Parcel. writeToParcel writes the
 * superclass part and then the AppID. The Parcel constructor reads the AppID using AppID's class
 * loader, and CREATOR rebuilds instances through that constructor.
 */
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.AppID;

public class BleKeyExchangeRequestParams extends RequestParams {

	private AppID appId;

	/**
	 * 获取appid
	 */
	public AppID getAppId() {
		return appId;
	}

	/**
	 * 设置appid
	 */
	public void setAppId(AppID appId) {
		this.appId = appId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(appId, flags);
	}

	public static final Parcelable.Creator<BleKeyExchangeRequestParams> CREATOR = new Parcelable.Creator<BleKeyExchangeRequestParams>() {
		@Override
		public BleKeyExchangeRequestParams createFromParcel(Parcel in) {
			return new BleKeyExchangeRequestParams(in);
		}

		@Override
		public BleKeyExchangeRequestParams[] newArray(int size) {
			return new BleKeyExchangeRequestParams[size];
		}
	};

	public BleKeyExchangeRequestParams() {
		super();
	}

	public BleKeyExchangeRequestParams(Parcel in) {
		appId = in.readParcelable(AppID.class.getClassLoader());
	}

}
