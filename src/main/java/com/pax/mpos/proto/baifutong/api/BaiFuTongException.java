/*
 * Checked exception that BaiFuTong raises for link and frame failures.
 */
package com.pax.mpos.proto.baifutong.api;

public class BaiFuTongException extends Exception {
	public BaiFuTongException(String msg) {
		super(msg);
	}
}
