/*
 * Builds the shared device and app query string for ad requests and sends a signed step report for
 * one ad. The lazily created single instance reads device, locale, package and screen details once
 * in the constructor, then buildParams joins them into params. getParamsWithNet appends the
 * network type per call. sendAdRequest extends those parameters with the ad's identifiers, signs
 * them with a key built from AppConfig.adKeyPart, sends them on the calling thread and reports
 * whether the JSON reply has status 1.
 */
package com.quanovio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

final class ParamsBuilder {

	/**
	 * Keeps the context from the first getInstance call. Not synchronized.
	 */
	private static ParamsBuilder instance = null;

	private Context context = null;

	private HttpClient httpClient = null;

	private String deviceId = "", deviceName = "", osType = "", osVersion = "", countryCode = "", language = "",
			appVersion = "";

	private int appVersionCode = 1;

	private String libraryVersion = "", screenDensity = "", screenLayoutSize = "";

	private String screenWidth = "", screenHeight = "";

	/**
	 * Built once, with no leading '&'.
	 */
	private String params = "";

	private ParamsBuilder(Context context) {
		httpClient = new HttpClient();
		this.context = context;
		initDeviceInfo();
		buildParams();
	}

	static ParamsBuilder getInstance(Context context) {
		if (instance == null) {
			instance = new ParamsBuilder(context);
		}
		return instance;
	}

	// Returns only the "&t=...&auth=..." suffix for the given request.
	private String appendAuth(String params) {
		// The timestamp is the current millis times a random value from 0 to 9999, so t is 0 when
		// the draw is 0. For example, millis 1000 and a draw of 7 give t = 7000. The signature
		// covers params plus "&t=" + t.
		long t = System.currentTimeMillis() * new Random().nextInt(10000);
		String new_params = params + "&t=" + t;
		return "&t=" + t + "&auth=" + sign(new_params);
	}

	private String sign(String params) {
		// The digest covers the params followed by the digest of the encoded key. The key is built
		// from the ad key part and the shared middle and end parts.
		String key = (AppConfig.adKeyPart) + AppConfig.keyPartMiddle + AppConfig.keyPartEnd;
		String key_encoded = ByteEncoder.encode(key.getBytes());
		return StringUtil.digest(params + StringUtil.digest(key_encoded));
	}

	private void buildParams() {
		params += "device_id=" + deviceId + "&";
		// Reuses MoneyClient's static IMSI cache.
		params += "imsi=" + MoneyClient.getSubscriberId(context) + "&";
		params += "device_name=" + deviceName + "&";
		params += "os_type=" + osType + "&";
		params += "os_version=" + osVersion + "&";
		params += "country_code=" + countryCode + "&";
		params += "language=" + language + "&";

		params += "app_id=" + AppConfig.getAppId(context) + "&";
		params += AppConfig.extraParamName + "=" + AppConfig.getExtraParamValue(context) + "&";

		params += "app_package_name=" + context.getPackageName() + "&";
		params += "appvc=" + appVersionCode + "&";
		params += "app_version=" + appVersion + "&";
		params += "library_version=" + libraryVersion;

		// Adds the density and layout pair only when both were read. Width and height are always
		// appended, and may be empty.
		if (screenDensity.length() > 0 && screenLayoutSize.length() > 0) {
			params += "&";
			params += "screen_density=" + screenDensity + "&";
			params += "screen_layout_size=" + screenLayoutSize;
		}

		params += "&";
		params += "screen_width=" + screenWidth;
		params += "&";
		params += "screen_height=" + screenHeight;
	}

	private void initDeviceInfo() {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// String.valueOf turns a null versionName into "null" before encoding rather than
			// throwing.
			appVersion = URLEncoder.encode(String.valueOf(packageInfo.versionName));
			appVersionCode = packageInfo.versionCode;
			osType = "android";
			deviceName = URLEncoder.encode(Build.MODEL);
			osVersion = URLEncoder.encode(Build.VERSION.RELEASE);
			countryCode = URLEncoder.encode(Locale.getDefault().getCountry());
			language = URLEncoder.encode(Locale.getDefault().getLanguage());
			libraryVersion = "3.0.5.2";

			boolean isEmulator = false;
			try {
				TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (manager != null) {
					deviceId = manager.getDeviceId();
				}
				// A missing, empty, all-zero or "0" ID, or any exception, leads to the fixed
				// placeholder below.
				if (deviceId == null || deviceId.length() == 0 || deviceId.equals("000000000000000")
						|| deviceId.equals("0")) {
					isEmulator = true;
					deviceId = null;
				} else {
					deviceId = deviceId.toLowerCase();
				}
			} catch (Exception ex) {
				isEmulator = true;
				deviceId = null;
			}

			if (isEmulator) {
				deviceId = "emulator0000000";
			}

			try {
				DisplayMetrics dm = new DisplayMetrics();
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
				Configuration configuration = context.getResources().getConfiguration();

				screenDensity = "" + dm.densityDpi;
				screenLayoutSize = "" + (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

				screenWidth = "" + dm.widthPixels;
				screenHeight = "" + dm.heightPixels;

			} catch (Exception ex) {
			}

		} catch (PackageManager.NameNotFoundException e) {

		}
	}

	/**
	 * Returns true only when the text between the first '{' and the last '}' parses and its
	 * "status" parses as the integer 1. So "1" and "01" pass and "0" fails, while a non-numeric or
	 * missing status is caught and gives false.
	 */
	private boolean isSuccessResponse(String responseData) {

		JSONObject resp = null;
		try {
			if (responseData == null || responseData == "" || responseData.trim() == "") {
				return false;
			}

			if (responseData.indexOf("{") == -1 || responseData.indexOf("}") == -1) {
				return false;
			}

			responseData = responseData.substring(responseData.indexOf("{"), responseData.lastIndexOf("}") + 1);
			resp = new JSONObject(responseData);
			if (resp != null) {
				if (Integer.parseInt(resp.getString("status")) == 1) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	String getParamsWithNet() {
		return params + "&net=" + NetworkUtil.getNetworkType(context);
	}

	boolean sendAdRequest(AdInfo ai) {
		// Blocks the caller while the request runs. It adds the ad identifiers, step_id=1, an
		// empty location and the stored snuid, then the auth suffix computed over adStepUrl plus
		// these params. A null reply or any exception gives false.
		String params = getParamsWithNet();
		params += "&package_name=" + ai.getPackageName();
		params += "&step_id=1";
		params += "&snuid=" + StringUtil.getValue(context, "snuid");
		params += "&location=";
		params += "&ad_id=" + ai.getAdId();
		params += appendAuth(AppConfig.adStepUrl + params);

		try {
			String result = httpClient.request(AppConfig.adStepUrl, params);
			return result == null ? false : isSuccessResponse(result);
		} catch (Exception ex) {
		}

		return false;
	}
}
