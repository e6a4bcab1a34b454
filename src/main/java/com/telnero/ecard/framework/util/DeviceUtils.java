/*
 * Reports whether the running device's build name equals one fixed model string.
 */
package com.telnero.ecard.framework.util;

import android.os.Build;

public class DeviceUtils {
	/**
	 * 判断是否为ORA设备
	 */
	public static boolean isOraDevice() {
		return (Build.DEVICE.equals("ora6580_we_l"));
	}
}
