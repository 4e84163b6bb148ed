/*
 * Reports a result code, such as those in ZenErrorCode, together with its text.
 */
package com.lannoria.platform.common;

public interface ZenCallback {

	void onFinished(int code, String data);
}
