/*
 * Helpers over strings and one private SharedPreferences file named "quanovio": MD5 hex digests,
 * Base64 of UTF-8 text, saving and reading string values, and request signing. A key that was
 * never saved reads back as "", the same as a saved empty string.
 */
package com.quanovio;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

final class StringUtil {

	private static final String PREFERENCES_NAME = "quanovio";

	// MD5 of the string, in lower-case hex.
	static String digest(String value) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Masking with 0xff stops negative bytes from sign-extending, and %02x keeps
				// leading zeros, so every digest is 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception ex) {
			return "";
		}
	}

	static String encode(String value) {
		try {
			return ByteEncoder.encode(value.getBytes("UTF-8"));
		} catch (Exception ex) {
			return "";
		}
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	static void putValue(Context context, String key, String value) {
		// commit writes synchronously, so the value is stored before the call returns.
		getPreferences(context).edit().putString(key, value).commit();
	}

	static String getValue(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	static String getSnuid(Context context) {
		return getValue(context, "snuid");
	}

	static void saveParams(Context context, String params) {
		putValue(context, "params", params);
	}

	// Returns only the "&t=...&auth=..." suffix for the given request, signed with the money key.
	static String signParams(String params) {
		long t = System.currentTimeMillis();
		String key = ByteEncoder.encode((AppConfig.moneyKeyPart + AppConfig.keyPartMiddle + AppConfig.keyPartEnd).getBytes());
		// The same t goes into both the suffix and the digest input. For params "a=1" at t=5, auth
		// is digest("a=1&t=5" + digest(key)).
		return "&t=" + t + "&auth=" + digest(params + "&t=" + t + digest(key));
	}
}
