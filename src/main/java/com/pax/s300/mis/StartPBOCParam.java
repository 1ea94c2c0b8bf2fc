/*
 * Holds the inputs for a PBOC read: the authorized amount, the other amount, the transaction
 * date-time, and a transaction type byte. The class does not check the format of any string.
 */
package com.pax.s300.mis;

/**
 * 设置读卡后用到的参数
 *
 */
public class StartPBOCParam {

	/**
	 * 授权金额
	 */
	private String authAmount;
	/**
	 * 其他金额
	 */
	private String otherAmount;
    /**
     * 交易时间
     */
	private String dateTime;
	/*
	交易类型
	*/
	private byte transType;

	/**
	 * transType is a primitive byte, so it reads as 0 if it was never set, while the string fields
	 * read as null.
	 */
	public void setTransType(byte transType) {
		this.transType = transType;
	}
	public void setAuthAmount(String authAmount) {
		this.authAmount = authAmount;
	}
	public void setOtherAmount(String otherAmount) {
		this.otherAmount = otherAmount;
	}
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public byte getTransType() {
		return transType;
	}
	public String getAuthAmount() {
		return authAmount;
	}
	public String getOtherAmount() {
		return otherAmount;
	}
	public String getDateTime() {
		return dateTime;
	}
	
}
