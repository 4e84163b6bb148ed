/*
 * Holds one purchase: price, count, name and id are fixed at construction, while serial and notify
 * URL stay null until their setters run.
 */
package com.lannoria.platform.data;

// The order a game hands to pay.
public class ZenBuyInfo {

	private double productPrice;
	private int count;
	private String productName;
	private int productId;
	private String serial;
	private String notifyUrl;

	/**
	 * No value is checked, so a zero or negative count or price is stored as given.
	 */
	public ZenBuyInfo(double productPrice, int count, String productName, int productId) {
		this.productPrice = productPrice;
		this.count = count;
		this.productName = productName;
		this.productId = productId;
	}

	public double getProductPrice() {
		return productPrice;
	}

	public int getCount() {
		return count;
	}

	public String getProductName() {
		return productName;
	}

	public int getProductId() {
		return productId;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}
}
