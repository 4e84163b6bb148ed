/*
 * Connects the platform's ThirdSdkAdapter calls to the Matrix SDK. Each operation builds an Intent
 * for ContainerActivity whose extras carry a function_code and its arguments. It then passes the
 * Intent to Matrix.invokeActivity or Matrix.execute with an IDispatcherCallback that parses the
 * JSON string the SDK returns. Login and account switch share one callback: it turns the returned
 * authorization code into a server login, stores the user id, account name and access token, and
 * then runs the anti-addiction query. Payment reads those stored fields, so it relies on an
 * earlier successful login, and exit sets a flag that onDestroy reads later.
 */
package com.lannoria.qihu360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.adapter.ThirdSdkAdapter;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.ThirdSdkCallback;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.common.exception.ZenErrorCode;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.ttddzzrb.qihoo.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartySdk extends ThirdSdkAdapter {

	public static final String TAG = "360";

	/**
	 * Created lazily by getInstance; the method is synchronized so that concurrent first calls
	 * still create only one instance.
	 */
	private static ThirdPartySdk sInstance = null;

	/**
	 * Filled from the server login result's "id" and used as both the SDK user id and the app user
	 * id in payments; it is null until the first login succeeds.
	 */
	private String qihooId;
	private String userName;
	private String accessToken;
	private Context context;
	/**
	 * Set to false in init and passed as login_bg_transparent to the login, switch-account, pay
	 * and real-name screens.
	 */
	private boolean isBgTransparent;
	/**
	 * Only init sets this, and only to true when AppConfig.landscape is set; it reaches each
	 * screen as screen_orientation.
	 */
	private boolean isLandScape;
	/**
	 * Set only by the exit dialog's callback and read in onDestroy to decide whether to destroy
	 * the SDK and kill the process.
	 */
	private boolean mShouldGameKillProcessExit = false;

	// 服务端登录校验地址
	public final static String MOBILE_AUTH_SERVER = AppConfig.webServer
			+ "/pay/mobile/qihu/login";

	/**
	 * Asks the login and switch screens to return an authorization code, which
	 * parseAuthorizationCode reads from data.code.
	 */
	public static final String RESPONSE_TYPE_CODE = "code";

	public static synchronized ThirdPartySdk getInstance() {
		if (sInstance == null) {
			sInstance = new ThirdPartySdk();
		}
		return sInstance;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * exit stores its context here so that onDestroy can later pass the same context to
	 * Matrix.destroy.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void init(Context context, int payType, final ZenCallback initCallback,
			JSONObject initSdkJson) {
		if (AppConfig.landscape) {
			isLandScape = true;
		}
		isBgTransparent = false;
		// The cast means init needs an Activity, and any other Context throws ClassCastException;
		// the SDK's result string is forwarded unchanged with the fixed code 1011, whatever it
		// contains.
		Matrix.init((Activity) context, false, new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
				initCallback.onFinished(1011, data);
			}
		});
	}

	@Override
	public void login(Context context, ZenCallback loginCallback) {

		IDispatcherCallback mLoginCallback = buildQihooLoginCallback(context, loginCallback);

		doSdkLogin(context, mLoginCallback);
	}

	@Override
	public void switchAccount(Context context, ZenCallback switchAccountCallback) {

		// Switching reuses the login callback, so the new account goes through the same server
		// check and overwrites the stored id, name and token.
		IDispatcherCallback mAccountSwitchCallback = buildQihooLoginCallback(context,
				switchAccountCallback);

		doSdkSwitchAccount(context, mAccountSwitchCallback);
	}

	/**
	 * Logout does nothing and never calls logoutCallback.
	 */
	@Override
	public void logout(Context context, ZenCallback logoutCallback) {

	}

	@Override
	public void pay(Context context, int payType, ZenBuyInfo payInfo, PayCallback purchaseCallback,
			JSONObject payOrderJson) {
		// The pay type is set before validation, so the early error report below already carries
		// it.
		purchaseCallback.setPayType(9);
		String orderId = payOrderJson.optString("data");
		String notifyUrl = payOrderJson.optString("notifyUrl");

		// A missing or empty order id or notify URL reports 1002 and opens no SDK screen.
		if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(notifyUrl)) {
			purchaseCallback.onFinished(1002, ZenErrorCode.getResult(1002));
			return;
		}

		// These values are copied into payInfo because getQihooPayInfo reads them back as the app
		// order id and notify URI.
		payInfo.setSerial(payOrderJson.optString("data"));
		payInfo.setNotifyUrl(payOrderJson.optString("notifyUrl"));

		IDispatcherCallback mPayCallback = buildQihooPayCallback(context, purchaseCallback);
		doSdkPay(context, payInfo, mPayCallback);
	}

	@Override
	public boolean exit(final Context context, final boolean shouldKillGameProcess) {
		setContext(context);
		Intent intent = getQuitIntent(context);

		IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				Log.d(TAG, "mQuitCallback, data is " + data);

				try {
					JSONObject jsitem = new JSONObject(data);
					// A missing or non-numeric "which" gives -1, which falls into the default
					// branch and finishes the activity.
					int which = jsitem.optInt("which", -1);
					switch (which) {
					case 0: // 继续游戏

						break;
					default:
						// The process is not killed here; the flag defers that to onDestroy, which
						// runs once finishing the activity destroys it.
						if (shouldKillGameProcess) {
							mShouldGameKillProcessExit = true;
						}
						((Activity) context).finish();
						Log.e("test", "finish它了");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Matrix.invokeActivity(context, intent, mQuitCallback);
		// Always returns false right after opening the quit screen; the user's choice arrives
		// later through mQuitCallback.
		return false;
	}

	@Override
	public boolean update(Context context) {
		// No update check is done; false is always returned.
		return false;
	}

	@Override
	public void onDestroy() {
		// 退出时若需要，销毁sdk并杀死游戏进程
		super.onDestroy();
		// new Handler() binds to the calling thread's Looper, and posting lets this onDestroy
		// return before Matrix.destroy and killProcess run.
		if (mShouldGameKillProcessExit) {
			Log.e("test", "destory它了" + mShouldGameKillProcessExit);
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					Log.e("test", "杀死它了");
					// getContext returns the context stored by exit; without a prior exit call it
					// would be null.
					Matrix.destroy(getContext());
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		}
	}

	/**
	 * 360登录界面
	 */
	protected void doSdkLogin(Context context, IDispatcherCallback loginCallback) {
		Intent intent = getLoginIntent(context);
		Matrix.invokeActivity(context, intent, loginCallback);

	}

	protected void doSdkSwitchAccount(Context context, IDispatcherCallback accountSwitchCallback) {
		Intent intent = getSwitchAccountIntent(context);
		Matrix.invokeActivity(context, intent, accountSwitchCallback);
	}

	/**
	 * 360 支付
	 */
	protected void doSdkPay(Context context, ZenBuyInfo payInfo, IDispatcherCallback payCallback) {

		QihooPayInfo qihooPayInfo = getQihooPayInfo(payInfo);

		Intent intent = getPayIntent(context, qihooPayInfo);

		// The function code is set on the Intent directly, next to the extras getPayIntent copied
		// from its bundle, and the transparency flag below matches the login screen.
		intent.putExtra("function_code", 2);
		// 当login_bg_transparent设为true的时候，支付界面会透明
		intent.putExtra("login_bg_transparent", isBgTransparent);

		Matrix.invokeActivity(context, intent, payCallback);
	}

	private QihooPayInfo getQihooPayInfo(ZenBuyInfo payInfo) {
		// The price is narrowed to float before the fen calculation, so very large or finely
		// fractional prices lose precision.
		float price = (float) payInfo.getProductPrice();
		int count = payInfo.getCount();
		String goodName = payInfo.getProductName();
		String goodId = String.valueOf(payInfo.getProductId());

		// The total is in fen: count times price times 100, for example 2 items at 6.0 give 1200.
		// It is rounded to the nearest fen, as the float product can land just below a whole number.
		float amount = count * price * 100;

		int intAmount = Math.round(amount);
		QihooPayInfo qihooPay = new QihooPayInfo();
		// The token and user id come from the last server login; without one they are still null
		// here.
		qihooPay.setAccessToken(accessToken);
		qihooPay.setQihooUserId(qihooId);
		qihooPay.setMoneyAmount(String.valueOf(intAmount)); // 设置充值金额，单位为分
		qihooPay.setExchangeRate("1"); // 设置游戏币和人民币的兑换比例
		qihooPay.setProductName(goodName); // 设置所购商品的名称
		qihooPay.setProductId(goodId); // 设置所购商品的ID
		qihooPay.setNotifyUri(payInfo.getNotifyUrl());
		qihooPay.setAppName(BaseHelper.getAppName()); // 游戏或应用名称
		qihooPay.setAppUserName(userName);
		qihooPay.setAppUserId(qihooId);
		qihooPay.setAppOrderId(payInfo.getSerial());
		return qihooPay;
	}

	/**
	 * 360 自我检测
	 */
	protected void doSdkSelfCheck(final Context context) {
		// Runs through Matrix.execute rather than invokeActivity, and the result's error_msg is
		// shown to the user as a long toast.
		Intent intent = getSelfCheckIntent(context);
		Matrix.execute(context, intent, new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
				Log.d("demo, self check result = ", data);
				try {
					JSONObject result = new JSONObject(data);
					Toast.makeText(context, result.optString("error_msg"), Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private Intent getSelfCheckIntent(Context context) {
		Bundle bundle = new Bundle();
		// 调用自我检测的功能号为12，固定写法
		bundle.putInt("function_code", 12);
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	private Intent getLoginIntent(Context context) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		// 设置login_bg_transparent为true时，登录界面的背景会透明，可看见游戏背景
		// 为了保持视觉效果的统一，在支付界面需要进行同样的设置
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		bundle.putString("response_type", RESPONSE_TYPE_CODE);
		bundle.putInt("function_code", 1);
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Matches the login intent except for function_code 14, so both screens share the same layout
	 * settings and response type.
	 */
	private Intent getSwitchAccountIntent(Context context) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		bundle.putString("response_type", RESPONSE_TYPE_CODE);
		bundle.putInt("function_code", 14);
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * The pay intent carries no function code or transparency flag of its own; doSdkPay adds both
	 * after this returns.
	 */
	protected Intent getPayIntent(Context context, QihooPayInfo pay) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putString("access_token", pay.getAccessToken());
		bundle.putString("qihoo_user_id", pay.getQihooUserId());
		bundle.putString("amount", pay.getMoneyAmount());
		bundle.putString("rate", pay.getExchangeRate());
		bundle.putString("product_name", pay.getProductName());
		bundle.putString("product_id", pay.getProductId());
		bundle.putString("notify_uri", pay.getNotifyUri());
		bundle.putString("app_name", pay.getAppName());
		bundle.putString("app_user_name", pay.getAppUserName());
		bundle.putString("app_user_id", pay.getAppUserId());
		bundle.putString("app_ext_1", pay.getAppExt1());
		bundle.putString("app_ext_2", pay.getAppExt2());
		bundle.putString("app_order_id", pay.getAppOrderId());
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * The quit screen receives only the orientation and function_code 9.
	 */
	private Intent getQuitIntent(Context context) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code", 9);
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * 360 实名注册
	 */
	private Intent getRealNameRegisterIntent(Context context, String qihooUserId) {

		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		bundle.putString("qihoo_user_id", qihooUserId);
		bundle.putInt("function_code", 10);

		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	private IDispatcherCallback buildQihooLoginCallback(final Context context,
			final ZenCallback loginCallback) {
		return new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
				Log.d(TAG, "mLoginCallback, data received");
				// parseAuthorizationCode returns null for empty data, for a non-zero errno or for
				// malformed JSON, and then the else branch below runs.
				String authorizationCode = parseAuthorizationCode(data);
				// With no code, whether from a cancel, empty data or a parse failure, the login fails.
				if (!TextUtils.isEmpty(authorizationCode)) {
					NetworkParameters params = buildParameters(authorizationCode);
					// loginCallback is handed to loginAuth rather than called here; the inner
					// ThirdSdkCallback receives the server's JSON result.
					loginAuth(context, MOBILE_AUTH_SERVER, params, loginCallback,
							new ThirdSdkCallback() {

								@Override
								public void onFinished(JSONObject result) {
									// optString yields "" for absent keys, so after a login result
									// that lacks a field, the stored value is an empty string, not
									// null.
									qihooId = result.optString("id");
									userName = result.optString("accountName");
									accessToken = result.optString("access_token");
									// The anti-addiction query starts only after the user fields
									// are stored, because it needs the new id and token.
									doSdkAntiAddictionQuery(context, qihooId, accessToken);
								}
							});
				} else {
					loginCallback.onFinished(ZenErrorCode.LOGIN_FAILED,
							ZenErrorCode.getResult(ZenErrorCode.LOGIN_FAILED));
				}
			}
		};
	}

	/**
	 * For {"errno":0,"data":{"code":"abc"}} this returns "abc". A non-zero errno, a missing key or
	 * invalid JSON returns null and shows the data-format toast. Empty or null data returns null
	 * without a toast.
	 */
	private String parseAuthorizationCode(String data) {
		String authorizationCode = null;
		if (!TextUtils.isEmpty(data)) {
			boolean isCallbackParseOk = false;
			try {
				JSONObject json = new JSONObject(data);
				int errCode = json.getInt("errno");
				if (errCode == 0) {
					JSONObject content = json.getJSONObject("data");
					if (content != null) {
						authorizationCode = content.getString("code");
						isCallbackParseOk = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!isCallbackParseOk) {
				BaseHelper.showToast(R.string.data_format_error, Toast.LENGTH_LONG);
			}
		}
		// Only whether a code was found is logged, not the code itself.
		Log.d(TAG, "parseAuthorizationCode, found=" + !TextUtils.isEmpty(authorizationCode));
		return authorizationCode;
	}

	private NetworkParameters buildParameters(String authorizationCode) {
		NetworkParameters params = new NetworkParameters();
		// The expiry is in seconds, 500 after now; for example, 1,000,123 ms gives 1000 + 500 =
		// 1500.
		long expiretime = System.currentTimeMillis() / 1000 + 500;
		params.add("expireTime", expiretime);
		// The signature covers only what params holds at this point, which is expireTime alone;
		// moving any of the adds below above this line would change the sign value.
		String signature = BaseHelper.md5(BaseHelper.md5(params.buildSign()));
		params.add("sign", signature);
		params.add("channel", AppConfig.channel);
		params.add("gameId", AppConfig.gameId);
		params.add("imei", AppConfig.imei);
		params.add("version", AppConfig.gameVersion);
		params.add("device", AppConfig.deviceName);
		params.add("auth_code", authorizationCode);
		return params;
	}

	private IDispatcherCallback buildQihooPayCallback(final Context context,
			final ZenCallback purchaseCallback) {
		return new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
				Log.d(TAG, "mPayCallback, data is " + data);

				boolean isCallbackParseOk = false;
				try {
					JSONObject jsonRes = new JSONObject(data);

					// error_code 状态码： 0 支付成功， -1 支付取消， 1 支付失败， -2 支付进行中
					int errorCode = jsonRes.getInt("error_code");
					// An error_code outside the four listed cases leaves this at 0 and
					// isCallbackParseOk false, so the purchase callback receives 0 and the format
					// toast is shown.
					int errorZenCode = 0;
					switch (errorCode) {
					case 0:
						errorZenCode = 1021;
						isCallbackParseOk = true;
						break;
					case 1:
						errorZenCode = 1023;
						isCallbackParseOk = true;
						break;
					case -1:
						errorZenCode = 1022;
						isCallbackParseOk = true;
						break;
					case -2:
						errorZenCode = 1024;
						isCallbackParseOk = true;
						break;
					}
					if (isCallbackParseOk) {
						// If error_msg is absent, getString throws and the catch runs, so
						// purchaseCallback is not called for that result and no toast appears.
						String errorMsg = jsonRes.getString("error_msg");

						String text = context.getString(R.string.pay_callback_toast, errorCode,
								errorMsg);
						BaseHelper.log(TAG, text);
					}
					// Each recognized error_code maps to one platform code, for example 0 to 1021
					// and -1 to 1022, and the callback receives that code with its result text.
					purchaseCallback.onFinished(errorZenCode, ZenErrorCode.getResult(errorZenCode));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (!isCallbackParseOk) {
					BaseHelper.showToast(R.string.data_format_error, Toast.LENGTH_LONG);
				}
			}

		};
	}

	/**
	 * 360 游戏防沉迷，登录成功后查询该用户是否是未成年人
	 */
	protected void doSdkAntiAddictionQuery(final Context context, final String qihooUserId,
			final String accessToken) {
		// Runs through Matrix.execute, so the query opens no screen and its answer only arrives in
		// this callback.
		Intent intent = getAntiAddictionIntent(context, qihooUserId, accessToken);
		Matrix.execute(context, intent, new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
				Log.d("demo,anti-addiction query result = ", data);
				try {
					// Empty or null data is ignored silently, without a toast.
					if (!TextUtils.isEmpty(data)) {
						JSONObject resultJson = new JSONObject(data);
						int errorCode = resultJson.getInt("error_code");

						if (errorCode == 0) {
							JSONObject content = resultJson.getJSONObject("content");
							JSONArray retData = content.getJSONArray("ret");

							Log.d(TAG, "ret data = " + retData);

							// Only the first entry of ret is read; an empty array throws
							// JSONException, which shows the query-exception toast.
							JSONObject retJson = retData.getJSONObject(0);
							int status = retJson.getInt("status");

							Log.d(TAG, "status = " + status);

							// Status 0 opens real-name registration, while 1 and 2 only log their
							// message; any other status does nothing.
							if (status == 0) {
								doSdkRealNameRegister(context, qihooUserId);
								BaseHelper.log(TAG, context
										.getString(R.string.anti_addiction_query_result_0));
							} else if (status == 1) {
								BaseHelper.log(TAG, context
										.getString(R.string.anti_addiction_query_result_1));
							} else if (status == 2) {
								BaseHelper.log(TAG, context
										.getString(R.string.anti_addiction_query_result_2));
							}
						} else {
							// A non-zero error_code shows the SDK's own error_msg, and an absent
							// message throws into the catch below.
							BaseHelper.showToast(resultJson.getString("error_msg"));
						}
					}
				} catch (JSONException e) {
					BaseHelper.showToast(R.string.anti_addiction_query_exception, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 360 实名注册
	 */
	protected void doSdkRealNameRegister(Context context, String qihooUserId) {
		Intent intent = getRealNameRegisterIntent(context, qihooUserId);
		Matrix.invokeActivity(context, intent, mRealNameRegisterCallback);
	}

	/**
	 * The registration result is only logged, so it changes none of the stored user fields and
	 * notifies no platform callback.
	 */
	private IDispatcherCallback mRealNameRegisterCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			Log.d(TAG, "mRealNameRegisterCallback, data is " + data);
		}
	};

	private Intent getAntiAddictionIntent(Context context, String qihooUserId, String accessToken) {
		Bundle bundle = new Bundle();
		bundle.putString("access_token", accessToken);
		bundle.putString("qihoo_user_id", qihooUserId);
		// 调用防沉迷查询的功能号为11，固定写法
		bundle.putInt("function_code", 11);

		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
}
