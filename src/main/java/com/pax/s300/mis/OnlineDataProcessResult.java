/*
 * Holds the ICC data byte array returned after online processing.
 */
package com.pax.s300.mis;

public class OnlineDataProcessResult {
	// 联机授权结果数据
	private byte[] iccData;

	public void setIccData(byte[] iccData) {
		this.iccData = iccData;
	}

	public byte[] getIccData() {
		return iccData;
	}

}
