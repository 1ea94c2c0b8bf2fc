/*
 * Callback for loading a work key: onSucc reports which KeyType was loaded, and onError receives
 * an error code and message.
 */
package com.pax.s300.listener;

import com.pax.s300.mis.Enum.KeyType;

public interface LoadWorkKeyListener {
	public void onSucc(KeyType keyType);
	public void onError(int errcode, String msg);
}
