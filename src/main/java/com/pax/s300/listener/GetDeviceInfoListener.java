/*
 * Callback for a device-info request: onSucc receives a filled MposDeviceInfo, and onError
 * receives an error code and message.
 */
package com.pax.s300.listener;

import com.pax.s300.mis.MposDeviceInfo;

public interface GetDeviceInfoListener {
	public void onSucc(MposDeviceInfo info);
	public void onError(int errcode, String msg);
}
