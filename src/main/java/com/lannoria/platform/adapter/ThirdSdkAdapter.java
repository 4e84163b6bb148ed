/*
 * Defines the jobs each channel adapter does for the game, leaving onDestroy as an empty default.
 * The shared loginAuth finishes a login against the game's own server. It posts the given form on
 * a new thread, then hands the outcome to the main looper. There a JSON answer goes first to the
 * adapter's callback and then to the game's callback with LOGIN_SUCCESS; any other outcome gives
 * LOGIN_FAILED with a reason.
 */
package com.lannoria.platform.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.ThirdSdkCallback;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.common.exception.ZenErrorCode;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.data.ZenBuyInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

// The jobs that each channel's adapter does for the game.
public abstract class ThirdSdkAdapter {

	public abstract void init(Context context, int payType, ZenCallback initCallback,
			JSONObject initSdkJson);

	public abstract void login(Context context, ZenCallback loginCallback);

	public abstract void switchAccount(Context context, ZenCallback switchAccountCallback);

	public abstract void logout(Context context, ZenCallback logoutCallback);

	public abstract void pay(Context context, int payType, ZenBuyInfo payInfo,
			PayCallback purchaseCallback, JSONObject payOrderJson);

	public abstract boolean exit(Context context, boolean shouldKillGameProcess);

	public abstract boolean update(Context context);

	public void onDestroy() {
	}

	// Posts the parameters as a form to the game's login server off the main thread, then
	// reports the user it answers, or why not, back on the main thread.
	protected void loginAuth(Context context, final String url, final NetworkParameters params,
			final ZenCallback loginCallback, final ThirdSdkCallback thirdSdkCallback) {
		// Built on the calling thread but bound to the main looper, so both callbacks below always
		// run on the main thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean ok = false;
				String text;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(params.encode().getBytes("UTF-8"));
					out.close();
					// Only 200 counts as answered; any other status, even another 2xx, is treated
					// as a failure.
					int status = conn.getResponseCode();
					ok = status == HttpURLConnection.HTTP_OK;
					// A failing body comes from the error stream, which can be null; read turns
					// that into "", so a 403 with no body reports the reason "403 ".
					text = read(ok ? conn.getInputStream() : conn.getErrorStream());
					if (!ok) {
						text = status + " " + text;
					}
				} catch (IOException e) {
					text = e.toString();
				}
				final boolean answered = ok;
				final String answer = text;
				main.post(new Runnable() {

					@Override
					public void run() {
						String reason = answer;
						if (answered) {
							try {
								// A 200 whose body is not a JSON object lands in the catch and
								// still reports LOGIN_FAILED, with the parse error as the reason.
								JSONObject user = new JSONObject(answer);
								thirdSdkCallback.onFinished(user);
								loginCallback.onFinished(ZenErrorCode.LOGIN_SUCCESS, answer);
								return;
							} catch (JSONException e) {
								reason = e.toString();
							}
						}
						loginCallback.onFinished(ZenErrorCode.LOGIN_FAILED, reason);
					}
				});
			}
		}).start();
	}

	private static String read(InputStream in) {
		if (in == null) {
			return "";
		}
		// The \A delimiter matches only at the start of input, so next returns the whole stream as
		// one token; an empty stream gives "".
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}
}
