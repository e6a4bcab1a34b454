/*
 * Listener for transfer events per integer type: looper timeout, transfer start and completion,
 * busy changes, and outgoing string data.
 */
package com.lorvitro.phone.bt.core.packet;

public interface DataStateListener {
	public void onLooperTimeout();

	public void onStart(int type);

	public void onSendDone(int type);

	public void onBusyChanged(int type, boolean isBusy);

	public void onSend(int type, final String data);

	public void onSendData(int type, String data);
}
