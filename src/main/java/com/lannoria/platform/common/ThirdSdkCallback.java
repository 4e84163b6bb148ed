/*
 * Passes an adapter the user object that loginAuth parsed from the login server's answer.
 */
package com.lannoria.platform.common;

import org.json.JSONObject;

public interface ThirdSdkCallback {

	void onFinished(JSONObject result);
}
