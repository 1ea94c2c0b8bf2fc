/*
 * Callback for loading a master key: onSucc carries no data, and onError receives an error code
 * and message.
 */
package com.pax.s300.listener;

public interface LoadMasterKeyListener {
	public void onSucc();
	public void onError(int errcode, String msg);
}
