/*
 * Watches the phone's call state for as long as the service lives. When a call rings, it shows a
 * popup with the saved cards that match the caller's number. The listener is registered in
 * onCreate and removed in onDestroy. On ringing, it first runs the permission check, which may
 * switch the full-search setting off, and then shows a CallCardPopup only if that setting is 1 and
 * no popup is open. Returning to idle dismisses and clears the popup.
 */
package com.telnero.ecard.view.cards.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.telnero.ecard.framework.datamanager.setting.SettingsStore;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.cards.CardModel;

import java.util.List;

public class PhoneService extends Service {

	private TelephonyManager telephonyManager;
	private CallStateListener phoneListener;
	private boolean inComing = true;
	private String outNumber = "";
	private CallCardPopup cardPopup;

	@TargetApi(Build.VERSION_CODES.M)
	private void checkOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On Android M and later, a missing phone-state or overlay permission forces the
			// full-search setting to 0, so the ringing branch that runs right after this skips the
			// popup.
			if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
					|| !Settings.canDrawOverlays(getApplicationContext())) {
				Logger.debug("PhoneService", "checkSelfPermission:" +
						!Settings.canDrawOverlays(getApplicationContext()));
				SettingsStore.setFullSearch(getApplicationContext(), 0);
			}
		}
	}

	public PhoneService() {
		// One listener instance is created up front so that onDestroy can unregister the same
		// object that onCreate registered.
		phoneListener = new CallStateListener();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.e("PhoneService", "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("PhoneService", "onCreate");
		telephonyManager = (TelephonyManager) this
				.getSystemService(Service.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		Log.e("PhoneService", "onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("PhoneService", "onStartCommand");
		// A START_STICKY restart can deliver a null intent, and then the fields keep their last
		// values; an empty or missing number also keeps the previous one.
		if (intent != null) {
			inComing = intent.getBooleanExtra("bInComing", true);
			String number = intent.getStringExtra("outNumber");
			outNumber = TextUtils.isEmpty(number) ? outNumber : number;
			Log.e("PhoneService", "receiveNumber:" + outNumber);
		}
		return START_STICKY;
	}

	class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {// 手机状态
			case TelephonyManager.CALL_STATE_IDLE:
				Log.e("PhoneService", "电话空闲" + incomingNumber);
				if (null != cardPopup) {
					cardPopup.dismiss();
					cardPopup = null;
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:// 响铃
				inComing = true;
				Logger.error("PhoneService", "phone number:" + incomingNumber);
				checkOverlayPermission();
				// The null check stops repeated ringing callbacks from opening a second popup.
				if ((null == cardPopup)
						&& (SettingsStore.getFullSearch(getApplicationContext()) == 1)) {
					CardModel cardModel = new CardModel(
							getApplicationContext());
					List cardInfos = cardModel
							.listCardsByUuid(incomingNumber);
					if ((null!=cardInfos)&&(cardInfos.size()>0)) {
						Logger.debug("PhoneService",
								"card size : " + cardInfos.size());
						cardPopup = new CallCardPopup(getApplicationContext(),
								cardInfos);
						cardPopup.show();
					}
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:// 接起电话
				Log.e("PhoneService", "CALL_STATE_OFFHOOK");
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}
}
