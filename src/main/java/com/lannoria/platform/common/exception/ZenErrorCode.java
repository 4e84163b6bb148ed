/*
 * Maps the result codes passed to ZenCallback to short descriptions; only the two login codes have
 * constants here, and any unlisted code, 0 included, reads as unknown result.
 */
package com.lannoria.platform.common.exception;

public class ZenErrorCode {

	public static final int LOGIN_SUCCESS = 1031;
	public static final int LOGIN_FAILED = 1032;

	public static String getResult(int code) {
		switch (code) {
		case 1002:
			return "order id or notify url missing";
		case 1011:
			return "init finished";
		case 1021:
			return "paid";
		case 1022:
			return "pay cancelled";
		case 1023:
			return "pay failed";
		case 1024:
			return "pay in progress";
		case LOGIN_SUCCESS:
			return "login succeeded";
		case LOGIN_FAILED:
			return "login failed";
		default:
			return "unknown result";
		}
	}
}
