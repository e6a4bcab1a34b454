/*
 * Serializable holder for one scan: front and back image bytes, a page count and index that both
 * start at 1, and name, type and time strings. Several getters return the same two strings under
 * other names.
 */
package com.telnero.ecard.model.scan;

import java.io.Serializable;

public class ScanResult2  implements Serializable
 {
	/**
	 * The setters store the caller's array reference itself, so changes the caller makes to that
	 * array later show through these fields.
	 */
	private byte[] frontImage = null;
	private byte[] backImage = null;
	private int pageCount = 1;
	private int pageIndex = 1;
	private String scanName = null;
	private String scanType = null;
	private String scanTime = null;
	
	
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public void setScanName(String scanName) {
		this.scanName = scanName;
	}
	
	
	public void setFrontImage(byte[] frontImage) {
		this.frontImage = frontImage;
	}
	public byte[] getBackImage() {
		return backImage;
	}
	public String getScanName() {
		return scanName;
	}
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	public void setScanType(String scanType) {
		this.scanType = scanType;
	}
	
	public void setBackImage(byte[] backImage) {
		this.backImage = backImage;
	}

	public String getScanType() {
		return scanType;
	}
	public void setScanTime(String scanTime) {
		this.scanTime = scanTime;
	}
	public String getScanTime() {
		return scanTime;
	}

	/**
	 * The scanners keep the front image's path in scanType and the back image's in scanTime.
	 */
	public String getFrontPath() {
		return scanType;
	}

	/**
	 * Returns the same value as getFrontPath and getScanType.
	 */
	public String getImagePath() {
		return scanType;
	}

	public String getBackPath() {
		return scanTime;
	}

	/**
	 * Returns the same value as getBackPath and getScanTime.
	 */
	public String getBackSide() {
		return scanTime;
	}
}
