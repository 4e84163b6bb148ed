package com.lannoria.platform.common.net;

import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

// Request parameters, kept in key order for the sign and the form alike.
public class NetworkParameters {

	private final TreeMap<String, String> params = new TreeMap<String, String>();

	public void add(String key, long value) {
		add(key, String.valueOf(value));
	}

	public void add(String key, String value) {
		params.put(key, value == null ? "" : value);
	}

	// key=value pairs joined by &, as they are signed
	public String buildSign() {
		return join(false);
	}

	// the same pairs as an application/x-www-form-urlencoded body
	public String encode() {
		return join(true);
	}

	private String join(boolean encoded) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(encoded ? Uri.encode(e.getValue()) : e.getValue());
		}
		return sb.toString();
	}
}
