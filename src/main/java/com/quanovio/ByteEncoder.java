/*
 * Turns bytes into one-line Base64 text; NO_WRAP leaves out line breaks.
 */
package com.quanovio;

import android.util.Base64;

final class ByteEncoder {

	static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
