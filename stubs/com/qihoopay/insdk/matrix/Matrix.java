package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the 360 game SDK, a sign-in and billing service that is not rebuilt here.
// Each function_code answers what the caller playing the user set with answer(); an unset one
// answers empty, as a closed screen does, and pay's screen answers cancelled (unpaid).
// Answers arrive on the main thread after the call returns.
public class Matrix {

	private static final String TAG = "Matrix";
	private static final String PAY_CANCELLED = "{\"error_code\":-1,\"error_msg\":\"cancelled\"}";
	private static final Map<Integer, String> answers = new HashMap<Integer, String>();

	public static void answer(int functionCode, String data) {
		answers.put(functionCode, data);
	}

	public static void init(Activity activity, boolean debug, IDispatcherCallback callback) {
		reply(callback, "{\"error_code\":0,\"error_msg\":\"init ok\"}");
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		context.startActivity(intent);
		execute(context, intent, callback);
	}

	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		Log.d(TAG, String.valueOf(intent.getExtras()));
		int functionCode = intent.getIntExtra("function_code", 0);
		String data = answers.get(functionCode);
		reply(callback, data != null ? data : functionCode == 2 ? PAY_CANCELLED : "");
	}

	public static void destroy(Context context) {
		answers.clear();
	}

	private static void reply(final IDispatcherCallback callback, final String data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				callback.onFinished(data);
			}
		});
	}
}
