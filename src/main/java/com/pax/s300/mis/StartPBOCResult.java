/*
 * Holds the outcome of a PBOC read. The optionl field carries a StartPBOCResultOption (APPROVED,
 * DENIAL, FALLBACK or ONLINE), and the other fields carry card data: encrypted track 2, PAN, card
 * sequence, expiry, encrypted PIN block and ICC data. Nothing here ties a field to a particular
 * option, so any field may be null.
 */
package com.pax.s300.mis;

import com.pax.s300.mis.Enum.StartPBOCResultOption;

public class StartPBOCResult {
	// PBOC操作结果
	private StartPBOCResultOption optionl;
	// 二磁道密文信息
	private byte[] track2Cipher;
	// PAN信息
	private String pan;
	// PAN序列号
	private String cardSeq;
	// 有效期
	private String expiry;
	// 密文PINBLOCK
	private byte[] pinBlock;
	// IC卡数据
	private byte[] iccData;
	/**
	 * optionl stays null until set. A switch on the value returned by getOptionl then throws
	 * NullPointerException, so set it before handing the result on.
	 */
	public void setOptionl(StartPBOCResultOption optionl) {
		this.optionl = optionl;
	}
	public void setTrack2Cipher(byte[] track2Cipher) {
		this.track2Cipher = track2Cipher;
	}
	public void setPan(String pan) {
		this.pan = pan;
	}
	public void setCardSeq(String cardSeq) {
		this.cardSeq = cardSeq;
	}
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}
	public void setPinBlock(byte[] pinBlock) {
		this.pinBlock = pinBlock;
	}
	public void setIccData(byte[] iccData) {
		this.iccData = iccData;
	}
	public StartPBOCResultOption getOptionl() {
		return optionl;
	}
	public byte[] getTrack2Cipher() {
		return track2Cipher;
	}
	public String getPan() {
		return pan;
	}
	public String getCardSeq() {
		return cardSeq;
	}
	public String getExpiry() {
		return expiry;
	}
	public byte[] getPinBlock() {
		return pinBlock;
	}
	public byte[] getIccData() {
		return iccData;
	}
}
