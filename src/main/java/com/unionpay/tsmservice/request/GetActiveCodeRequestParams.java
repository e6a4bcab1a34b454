/*
 * Carries a card number and an app id as Parcelable request parameters. writeToParcel writes the
 * superclass part, then cardNo, then appId. The Parcel constructor reads cardNo and then appId, so
 * the two strings must stay in this order on both sides. CREATOR rebuilds instances through that
 * constructor.
 */
package com.unionpay.tsmservice.request;

import android.os.Parcel;
import android.os.Parcelable;

public class GetActiveCodeRequestParams extends RequestParams {
	private String cardNo;

	private String appId;

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(cardNo);
		dest.writeString(appId);
	}

	public static final Parcelable.Creator<GetActiveCodeRequestParams> CREATOR = new Parcelable.Creator<GetActiveCodeRequestParams>() {
		@Override
		public GetActiveCodeRequestParams createFromParcel(Parcel in) {
			return new GetActiveCodeRequestParams(in);
		}

		@Override
		public GetActiveCodeRequestParams[] newArray(int size) {
			return new GetActiveCodeRequestParams[size];
		}
	};

	public GetActiveCodeRequestParams() {
		super();
	}

	public GetActiveCodeRequestParams(Parcel in) {
		cardNo = in.readString();
		appId = in.readString();
	}
}
