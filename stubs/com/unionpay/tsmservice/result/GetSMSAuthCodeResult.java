// Stand-in for the UnionPay TSM add-on SDK's GetSMSAuthCodeResult (com.unionpay.tsmservice, not
// served): the answer to getActiveCode: the code was sent.
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;
import com.unionpay.tsmservice.data.SMSAuthCodeInfo;

public class GetSMSAuthCodeResult implements Parcelable {
    private final SMSAuthCodeInfo authCodeInfo;

    public GetSMSAuthCodeResult(SMSAuthCodeInfo authCodeInfo) {
        this.authCodeInfo = authCodeInfo;
    }

    public SMSAuthCodeInfo getAuthCodeInfo() {
        return authCodeInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(authCodeInfo, flags);
    }

    public static final Parcelable.Creator<GetSMSAuthCodeResult> CREATOR = new Parcelable.Creator<GetSMSAuthCodeResult>() {
        @Override
        public GetSMSAuthCodeResult createFromParcel(Parcel in) {
            return new GetSMSAuthCodeResult((SMSAuthCodeInfo) in.readParcelable(SMSAuthCodeInfo.class.getClassLoader()));
        }

        @Override
        public GetSMSAuthCodeResult[] newArray(int size) {
            return new GetSMSAuthCodeResult[size];
        }
    };
}
