/*
 * Callback for magnetic-stripe processing: onSucc receives a MagProcessResult, and onError
 * receives an error code and message.
 */
package com.pax.s300.listener;

import com.pax.s300.mis.MagProcessResult;

public interface MagProcessListener {
	public void onSucc(MagProcessResult result);
	public void onError(int errcode, String msg);
}
