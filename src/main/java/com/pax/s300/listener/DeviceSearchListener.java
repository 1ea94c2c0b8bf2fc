/*
 * Callback for a device search: onDiscoveredOneDevice receives one name and MAC address per call,
 * and onFinished ends the search.
 */
package com.pax.s300.listener;

public interface DeviceSearchListener {
	public void onDiscoveredOneDevice(String name, String macAddress);
	public void onFinished();
}
