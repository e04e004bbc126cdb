/*
 * Reports the active network type and keeps online parameters in StringUtil's preferences. Keys
 * get an "online_param_" prefix there, so getSavedParam reads back what saveParam wrote.
 */
package com.quanovio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {

	// The active network's type ("wifi", "mobile"), "" when there is none.
	static String getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || info.getTypeName() == null) {
			return "";
		}
		return info.getTypeName().toLowerCase();
	}

	static void saveParam(Context context, String key, String value) {
		StringUtil.putValue(context, "online_param_" + key, value);
	}

	static String getSavedParam(Context context, String key, String defaultValue) {
		String value = StringUtil.getValue(context, "online_param_" + key);
		// An empty saved value counts as missing, so saving "" later brings the default back.
		return value.length() == 0 ? defaultValue : value;
	}
}
