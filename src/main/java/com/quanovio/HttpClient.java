/*
 * Sends blocking HTTP requests through HttpURLConnection. request, requestWithData and
 * requestWithTimeout append the params string to the URL as it is and pass the result to send.
 * send posts form data when some is given, reads the whole reply as UTF-8 and returns null on any
 * exception.
 */
package com.quanovio;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpClient {

	String request(String url, String params) {
		// In HttpURLConnection a timeout of 0 means no limit, so this call and requestWithData can
		// wait indefinitely.
		return send(url + params, null, 0, 0);
	}

	String requestWithData(String url, String params, String postData) {
		return send(url + params, postData, 0, 0);
	}

	String requestWithTimeout(String url, String params, int connectTimeout, int readTimeout) {
		return send(url + params, null, connectTimeout, readTimeout);
	}

	// Returns the response body, or null when the request fails.
	private String send(String address, String postData, int connectTimeout, int readTimeout) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if (postData != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(postData.getBytes("UTF-8"));
				out.close();
			}
			// A status of 400 or more makes getInputStream throw, so such replies also end as
			// null.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception ex) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	static String getUrlSuffix(Context context) {
		// Until is_show_money_key has been saved, this gives "&display=" with an empty value.
		return "&display=" + StringUtil.getValue(context, "is_show_money_key");
	}
}
