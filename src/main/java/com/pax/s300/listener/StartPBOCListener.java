/*
 * Callback for starting a PBOC card read: onSucc receives a StartPBOCResult, and onError receives
 * an error code and message.
 */
package com.pax.s300.listener;

import com.pax.s300.mis.StartPBOCResult;

public interface StartPBOCListener {
	public void onSucc(StartPBOCResult result);
	public void onError(int errcode, String msg);
}
