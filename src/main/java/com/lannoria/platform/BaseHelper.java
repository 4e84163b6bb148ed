/*
 * Keeps the application context in one static field for the toast and app-label helpers, so init
 * must run before them, and adds MD5 hashing and debug logging.
 */
package com.lannoria.platform;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BaseHelper {

	private static Context sContext;

	// The game hands over its application context once at start.
	public static void init(Context context) {
		// Keeping the application context, not the caller's own context, means this static field
		// holds no activity.
		sContext = context.getApplicationContext();
	}

	public static String getAppName() {
		return sContext.getApplicationInfo().loadLabel(sContext.getPackageManager()).toString();
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes(Charset.forName("UTF-8")));
			// Signum 1 reads the digest as unsigned, and %032x keeps leading zeros, so the hash is
			// always 32 lowercase hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void showToast(int resId, int duration) {
		Toast.makeText(sContext, resId, duration).show();
	}

	public static void showToast(String text) {
		Toast.makeText(sContext, text, Toast.LENGTH_SHORT).show();
	}

	public static void log(String tag, String text) {
		Log.d(tag, text);
	}
}
