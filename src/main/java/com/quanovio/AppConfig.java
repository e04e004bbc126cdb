/*
 * Collects the SDK's settings. Each endpoint URL is serverUrl plus a path and "?", so callers
 * append a query string directly. StringUtil.signParams joins the money key fragments into its
 * signing key, and getMetaData reads the host app's manifest meta-data. The URL fields are not
 * final, so a test can point one at another endpoint. serverUrl is fixed once the class loads, so
 * the system property must be set before then.
 */
package com.quanovio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

final class AppConfig {

	// The SDK's server: the system property "quanovio.server", else this machine.
	static final String serverUrl = System.getProperty("quanovio.server", "http://localhost:18642");

	static String giveMoneyUrl = serverUrl + "/give?";
	static String spendMoneyUrl = serverUrl + "/spend?";
	static String totalMoneyUrl = serverUrl + "/total?";
	static String shopUrl = serverUrl + "/shop?";
	static String removeAdUrl = serverUrl + "/remove_ad?";
	static String onlineParamsUrl = serverUrl + "/online_params?";
	static String metaDataUrl = serverUrl + "/meta_data?";
	static String adStepUrl = serverUrl + "/ad_step?";

	static String moneyKeyPart = "quanovio-money-";
	static String adKeyPart = "quanovio-ad-";
	static String keyPartMiddle = "sdk-";
	static String keyPartEnd = "key";

	static final String extraParamName = "channel";

	// The host app's manifest meta-data that holds its app id and its channel.
	static final String appIdKey = "QUANOVIO_APP_ID";
	static final String channelKey = "QUANOVIO_CHANNEL";

	static String getAppId(Context context) {
		return getMetaData(context, appIdKey);
	}

	static String getExtraParamValue(Context context) {
		return getMetaData(context, channelKey);
	}

	private static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.get(key) != null) {
				return String.valueOf(ai.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		// A missing package, meta-data bundle or key all give "", never null.
		return "";
	}
}
