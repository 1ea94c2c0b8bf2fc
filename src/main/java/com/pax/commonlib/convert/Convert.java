package com.pax.commonlib.convert;

/**
 * Bytes to hex text and back
 */
public class Convert {
	private static final String HEX = "0123456789ABCDEF";

	// bytes to upper-case hex
	public static String bcd2Str(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for(byte b : data) {
			// Masking after the shift drops the sign bits, so 0xAB gives "AB" and never a negative
			// index.
			sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		return sb.toString();
	}

	// hex to bytes, two digits a byte
	public static byte[] str2Bcd(String str) {
		// An odd length drops the last digit. A pair that isn't hex throws NumberFormatException.
		byte[] data = new byte[str.length() / 2];
		for(int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
