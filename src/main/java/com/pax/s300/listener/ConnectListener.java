/*
 * Callback for a connection attempt: onSucc takes no arguments, and onError receives an error code
 * and message.
 */
package com.pax.s300.listener;

public interface ConnectListener {
	public void onSucc();
	public void onError(int errcode, String msg);
}
