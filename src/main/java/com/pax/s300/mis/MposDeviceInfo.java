/*
 * Holds five strings that describe the device: model, vendor, product serial, customer serial and
 * application version. Each stays null until set, and the getters return exactly what was stored.
 */
package com.pax.s300.mis;

public class MposDeviceInfo {
	private String model;
	private String vendor;
	private String productSN;
	private String customerSN;
	private String appVersion;
	public String getModel() {
		return model;
	}
	public String getVendor() {
		return vendor;
	}
	public String getProductSN() {
		return productSN;
	}
	public String getCustomerSN() {
		return customerSN;
	}
	public String getAppVersion() {
		return appVersion;
	}
	/**
	 * The setters check nothing, so null, empty or any other string is kept unchanged.
	 */
	public void setModel(String model) {
		this.model = model;
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	public void setProductSN(String productSN) {
		this.productSN = productSN;
	}
	public void setCustomerSN(String customerSN) {
		this.customerSN = customerSN;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}
