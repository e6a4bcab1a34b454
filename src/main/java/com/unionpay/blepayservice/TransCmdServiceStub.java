/*
 * Gives binder clients APDU access through the channel id currently held by the BlePayManager
 * singleton. transmit sends commands on that channel, getVersion closes it when the close status
 * allows, and isReady reports whether that status is 0.
 */
package com.unionpay.blepayservice;

import android.os.RemoteException;

public class TransCmdServiceStub extends BLETransCMDService.BLETransCMDStub {
    public String logTag ="TSMBLETransCMDServiceStub";
	private int transStatus = 0x00;
	
	/**
	 * Uses the same close check as BleServiceStub.getState, but closes the manager's current
	 * channel id rather than one passed by the caller; returns 0 when nothing is closed.
	 */
	@Override
	public int getVersion() throws RemoteException {
	    int status = 0x00;
	    //1.check isClosed
	    int isClosed = BlePayManager.getInstance().getCloseStatus();
	    com.applog.core.util.log.LogUtil.e(logTag, "close: --isClosed--->" + isClosed);
        if (isClosed != 0) {
            status = BlePayManager.getInstance().closeLogicChannel(BlePayManager.getInstance().getChannelId());
            com.applog.core.util.log.LogUtil.e(logTag, "close: --status--->" + status);
        }
        return status;
    }

	/**
	 * Sends only when the stored channel id is positive; if the id is 0 or negative, or the
	 * manager returns null, the caller gets two zero bytes instead of null.
	 */
	@Override
	public byte[] transmit(byte[] command) throws RemoteException {
		byte[] sw = null;
		int channelId = BlePayManager.getInstance().getChannelId();

		if (channelId > 0) {
			sw = BlePayManager.getInstance().transmitApdu(channelId, command);
			com.applog.core.util.log.LogUtil.e(logTag, "transmit: ----->end");
		}

		if (sw == null) {
			sw = new byte[2];
		}
		return sw;
	}

	/**
	 * Ready means the close status is exactly 0, the same value for which getVersion skips
	 * closing.
	 */
	@Override
	public boolean isReady() throws RemoteException {
		boolean state = false;
		int isClosed = BlePayManager.getInstance().getCloseStatus();

		state = isClosed == 0;
		com.applog.core.util.log.LogUtil.e(logTag, "isClosed: ----->" +state);
		return state;
	}
}
