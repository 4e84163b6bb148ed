package com.lannoria.platform.common;

// The ZenCallback a game hands to pay; the adapter tags it with its pay type.
public abstract class PayCallback implements ZenCallback {

	private int payType;

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}
}
