package com.unionpay.blepayservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A logical channel opened on the device's SE: its id, the select response of the applet and the
 * transmit service that carries APDUs on it. Parcelled as id, response, then the service binder.
 */
public class Channel implements Parcelable {
    private int channelId;
    private String selectResp;
    private BLETransCMDService transmitService;

    public Channel(int channelId, String selectResp, BLETransCMDService transmitService) {
        this.channelId = channelId;
        this.selectResp = selectResp;
        this.transmitService = transmitService;
    }

    protected Channel(Parcel in) {
        channelId = in.readInt();
        selectResp = in.readString();
        transmitService = BLETransCMDService.BLETransCMDStub.asInterface(in.readStrongBinder());
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(channelId);
        dest.writeString(selectResp);
        dest.writeStrongBinder(transmitService != null ? transmitService.asBinder() : null);
    }
}
