/*
 * Holds one packet as a 4-byte header plus a payload, and converts between that form and a flat
 * byte array. parse splits an incoming array into a SubPackageHead and the remaining bytes, and
 * toBytes joins them back in the same order, so parsing the output of toBytes gives the same
 * header bits and payload. A package counts as incomplete until both header and payload are set.
 */
package com.lorvitro.phone.bt.core.packet;

import com.lorvitro.phone.bt.log.Logger;

public class SubPackage {
	protected SubPackageHead head;
	protected byte[] data;

	public static boolean isSubPackage(byte[] bytes) {
		if (bytes == null || bytes.length < 4) {
			Logger.error("SubPackage",
					"this is not subpackage, data lengh is not right");
			return false;
		}
		byte[] temp = new byte[4];
		System.arraycopy(bytes, 0, temp, 0, 4);
		return SubPackageHead.isValidLength(temp);
	}

	public int getType() {
		if (head != null) {
			return head.getType();
		}
		return -1;
	}

	public void setHead(SubPackageHead head) {
		this.head = head;
	}

	public boolean parse(byte[] bytes) {
		if (isSubPackage(bytes)) {
			byte[] temp = new byte[4];
			System.arraycopy(bytes, 0, temp, 0, 4);
			head = new SubPackageHead(temp);
			// The payload is everything after the header, so a 4-byte array parses to an empty
			// payload, which hasData reports as false.
			data = new byte[bytes.length - 4];
			System.arraycopy(bytes, 4, data, 0, bytes.length - 4);
			if (data != null) {
				Logger.debug("SubPackage", "parse data success,data: "
						+ new String(data));
			}
		} else {
			Logger.error("SubPackage",
					"parse data: this is not a right subpackage");
			return false;
		}
		return true;
	}

	public boolean isIncomplete() {
		return (head == null || data == null);
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public boolean hasData() {
		return data != null && data.length != 0;
	}

	public byte[] toBytes() {
		byte[] bytes;
		// Returns null, not an empty array, when the header or the payload is missing.
		if (isIncomplete()) {
			bytes = null;
			Logger.error("SubPackage", "subpackage is empty!");
		} else {
			bytes = new byte[data.length + 4];
			System.arraycopy(head.getBytes(), 0, bytes, 0, 4);
			System.arraycopy(data, 0, bytes, 4, data.length);
			Logger.debug("SubPackage", "subpackage all data size: "
					+ bytes.length);
		}
		return bytes;
	}

	public SubPackageHead getHead() {
		return head;
	}

	public byte[] getData() {
		return data;
	}

}
