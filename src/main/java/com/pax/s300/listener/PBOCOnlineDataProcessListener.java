/*
 * Callback for processing online authorization data: onSucc receives an OnlineDataProcessResult,
 * and onError receives an error code and message.
 */
package com.pax.s300.listener;

import com.pax.s300.mis.OnlineDataProcessResult;

public interface PBOCOnlineDataProcessListener {
	public void onSucc(OnlineDataProcessResult result);
	public void onError(int errcode, String msg);
}
