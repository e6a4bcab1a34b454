/*
 * Packs and unpacks a 4-byte packet header as a 32-bit field read most significant bit first: 6
 * bits of type, 1 end-flag bit, 9 bits of payload size and 16 bits of index. The byte constructor
 * expands the bytes into a string of '0' and '1' characters and slices it into the four values.
 * The value constructor builds the same string from the values and packs it into bytes 8 bits at a
 * time.
 */
package com.lorvitro.phone.bt.core.packet;

import com.lorvitro.phone.bt.log.Logger;

public class SubPackageHead {
	private byte[] bytes = new byte[4];
	private int type = -1;
	private int over = -1;
	private int dataSize = -1;
	private int dataIndex = -1;

	/**
	 * Gives 8 characters, most significant bit first; each shifted value is masked to one bit, so
	 * sign extension does not leak in, and 0x80 gives 10000000.
	 */
	private String byteToBits(byte b) {
		return "" + (byte) ((b >> 7) & 0x1) + (byte) ((b >> 6) & 0x1)
				+ (byte) ((b >> 5) & 0x1) + (byte) ((b >> 4) & 0x1)
				+ (byte) ((b >> 3) & 0x1) + (byte) ((b >> 2) & 0x1)
				+ (byte) ((b >> 1) & 0x1) + (byte) ((b >> 0) & 0x1);
	}

	private String zeroPad(int zeroCount) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < zeroCount; i++) {
			b.append("0");
		}
		return b.toString();
	}

	private String toPaddedBinary(int value, int length) {
		String bin = Integer.toBinaryString(value);
		int binLength = bin.length();
		if (binLength > length) {
			return bin.substring(binLength - 6, binLength);
		}

		// Left-pads with zeros to the field width, e.g. value 5 at width 6 gives 000101.
		return zeroPad(length - binLength) + bin;
	}

	private void setBytesFromBits(String bits) {
		if (bits == null || bits.length() != 32) {
			Logger.debug("HeadEntity", "head bytes set is error,value: " + bits);
			return;
		}
		for (int i = 0; i < 32; i += 8) {
			int sec = i / 8;
			if (bytes.length <= sec) {
				return;
			}
			String bit = bits.substring(i, i + 8);
			// Each 8-character slice parses to 0..255 and the cast keeps the low 8 bits, so
			// 11111111 is stored as -1. Example: type 3, end flag 1 and size 0 give the first
			// slice 00001110, which is byte 14.
			bytes[sec] = (byte) Integer.parseInt(bit, 2);
		}
	}

	public static boolean isValidLength(byte[] bytes) {
		// 32 header bits at 8 bits per byte, so only arrays of exactly 4 bytes pass.
		return bytes != null && bytes.length == (32 / 8);
	}

	public SubPackageHead(byte[] bytes) {
		if (bytes == null || bytes.length != 4) {
			Logger.debug("HeadEntity", "Head create error,bytes size not right");
		}
		this.bytes = bytes;
		String bits = toBitString();
		parseValues(bits);
		Logger.debug("HeadEntity", "HeadEntity bytes: " + bits);
		Logger.debug("HeadEntity", "HeadEntity createByBytes type: " + type
				+ ", isOver: " + over + ", dataSize: " + dataSize
				+ ", dataIndex: " + dataIndex);
	}

	private void parseValues(String bits) {
		if (bits == null || bits.length() != 32) {
			Logger.debug("HeadEntity", "head value set is error,value: " + bits);
		}
		// The slices match the layout that the value constructor packs, so bytes from getBytes
		// parse back to the same four values.
		type = Integer.parseInt(bits.substring(0, 6), 2);
		over = Integer.parseInt(bits.substring(6, 7), 2);
		dataSize = Integer.parseInt(bits.substring(7, 16), 2);
		dataIndex = Integer.parseInt(bits.substring(16, bits.length()), 2);
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getType() {
		return type;
	}

	public boolean isOver() {
		return over == 1;
	}

	public boolean isFirstPackage() {
		// Index 0 marks the first chunk of a transfer; acks built by SubPackageHelper also carry
		// index 0.
		return dataIndex == 0;
	}

	public int getDataIndex() {
		return dataIndex;
	}

	public String toBitString() {
		StringBuilder b = new StringBuilder();
		byte[] bytes = this.bytes;
		for (byte byteValue : bytes) {
			b.append(byteToBits(byteValue));
		}

		String bits = b.substring(0, 6) + "-" + b.substring(6, 7) + "-"
				+ b.substring(7, 16) + "-"
				+ b.substring(16, b.length());
		return b.toString();
	}

	public SubPackageHead(int type, int isOver, int dataSize, int dataIndex) {
		Logger.debug("HeadEntity", "HeadEntity createByValues type:" + type
				+ ",isOver:" + isOver + ",dataSize:" + dataSize + ",dataIndex:"
				+ dataIndex);
		this.type = type;
		this.over = isOver;
		this.dataSize = dataSize;
		this.dataIndex = dataIndex;
		StringBuilder bitsBuilder = new StringBuilder();
		// The widths 6+1+9+16 add up to the 32 bits that setBytesFromBits requires, and a 500-byte
		// payload size needs all 9 size bits (111110100).
		String typeBits = toPaddedBinary(this.type, 6);
		String overBits = toPaddedBinary(this.over, 1);
		String dataSizeBits = toPaddedBinary(this.dataSize, 9);
		String dataIndexBits = toPaddedBinary(this.dataIndex, 16);
		bitsBuilder.append(typeBits).append(overBits).append(dataSizeBits)
				.append(dataIndexBits);
		setBytesFromBits(bitsBuilder.toString());
		Logger.debug("HeadEntity", "HeadEntity bytes: " + bitsBuilder);
	}

}
