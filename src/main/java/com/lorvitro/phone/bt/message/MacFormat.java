/*
 * Formats exactly 6 bytes as colon-separated uppercase hex, with negative bytes printed unsigned
 * (byte 0xAB as AB); anything else returns null.
 */
package com.lorvitro.phone.bt.message;

public class MacFormat {

	public static String format(byte[] deviceAddress) {
		if (deviceAddress != null && deviceAddress.length == 6)
			return String
					.format("%02X:%02X:%02X:%02X:%02X:%02X",
							deviceAddress[0], deviceAddress[1],
							deviceAddress[2], deviceAddress[3],
							deviceAddress[4], deviceAddress[5]);
		return null;
	}
}
