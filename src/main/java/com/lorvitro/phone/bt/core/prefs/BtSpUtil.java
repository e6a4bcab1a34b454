/*
 * Keeps the target device's MAC address and serial number in the private SharedPreferences file
 * "bt_sp" through a single shared instance. Getters return null until a value has been stored.
 * Setters write synchronously with commit, so a later get sees the new value.
 */
package com.lorvitro.phone.bt.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvitro.phone.bt.log.Logger;

public class BtSpUtil {
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built object to
	 * other threads.
	 */
	private static volatile BtSpUtil instance = null;
	private static final String PREFS_NAME = "bt_sp";
	private static final String KEY_DST_DEVICE_MAC = "dst_device_mac";
	private static final String KEY_DST_DEVICE_SN = "dst_device_sn";
	private Context context = null;
	
	private BtSpUtil(Context paramsContext){
		context = paramsContext;
	}
	/**
	 * Only the first caller's context is kept; contexts passed on later calls are ignored.
	 */
	public static BtSpUtil getInstance(Context paramsContext){
		if (instance == null){
			synchronized (BtSpUtil.class){
				if (instance == null){
					instance = new BtSpUtil(paramsContext);
				}
			}
		}
		return instance;
	}
	
	public String getDstDeviceMac() {
		// Preferences are looked up on each call instead of being cached in a field.
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String result = preferences.getString(KEY_DST_DEVICE_MAC, null);
		return result;
	}

	public void setDstDeviceMac(String dstMac) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		Logger.debug("BtSpUtil", "setDstDeviceMac: " + dstMac);
		editor.putString(KEY_DST_DEVICE_MAC, dstMac);
		// commit blocks until the value is written, unlike apply.
		editor.commit();
	}
	
	public String getDstDeviceSn() {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String result = preferences.getString(KEY_DST_DEVICE_SN, null);
		return result;
	}

	public void setDstDeviceSn(String dstSn) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_DST_DEVICE_SN, dstSn);
		Logger.debug("BtSpUtil", "setDstDeviceSn: " + dstSn);
		editor.commit();
	}

}
