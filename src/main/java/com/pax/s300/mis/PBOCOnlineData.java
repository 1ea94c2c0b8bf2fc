/*
 * Holds an online authorization response code and its online data bytes. The array is stored and
 * returned by reference, with no copy.
 */
package com.pax.s300.mis;

public class PBOCOnlineData {
	// 联机授权响应码
	private String authRespCode;
	// 联机数据
	private byte[] onlineData;
	public void setAuthRespCode(String authRespCode) {
		this.authRespCode = authRespCode;
	}
	public void setOnlineData(byte[] onlineData) {
		this.onlineData = onlineData;
	}
	public String getAuthRespCode() {
		return authRespCode;
	}
	public byte[] getOnlineData() {
		return onlineData;
	}

}
