/*
 * Holds the result of magnetic-stripe processing: encrypted track 2 and track 3 data, the PAN, and
 * an encrypted PIN block. Any field stays null until its setter is called.
 */
package com.pax.s300.mis;

public class MagProcessResult {
	// 二磁道密文信息
	private byte[] cipherTrack2;
	// 三磁道密文信息
	private byte[] cipherTrack3;
	// PAN信息
	private String pan;
	// 密文PINBLOCK
	private byte[] pinblock;

	/**
	 * Each setter stores the given array reference, and each getter returns that same reference. A
	 * later change to the array is therefore seen through this object.
	 */
	public void setCipherTrack2(byte[] cipherTrack2) {
		this.cipherTrack2 = cipherTrack2;
	}

	public void setCipherTrack3(byte[] cipherTrack3) {
		this.cipherTrack3 = cipherTrack3;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public void setPinblock(byte[] pinblock) {
		this.pinblock = pinblock;
	}

	public byte[] getCipherTrack2() {
		return cipherTrack2;
	}

	public byte[] getCipherTrack3() {
		return cipherTrack3;
	}

	public String getPan() {
		return pan;
	}

	public byte[] getPinblock() {
		return pinblock;
	}

}
