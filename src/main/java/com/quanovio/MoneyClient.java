/*
 * Talks to a remote points service for the app's virtual currency. It awards, spends and reads a
 * user's balance, fetches remote config values, reports manifest meta-data and builds the shop
 * page URL. The single instance, made by getInstance, builds a fixed query string of device,
 * locale, app and screen details at construction, and getBaseParams adds the network type to it
 * for each request. Each asynchronous call stores its listener and runs the HTTP request on a new
 * thread. The thread writes the outcome into shared fields (errorMessage, amount, currencyName)
 * and posts one of the prebuilt Runnables to handler, so the listener runs on the thread that
 * created the instance.
 */
package com.quanovio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class MoneyClient {

	/**
	 * Cached IMSI, shared with ParamsBuilder. An empty value means it has not been read yet or is
	 * not available, so getSubscriberId tries again on each call until it gets a value.
	 */
	private static String subscriberId = "";

	/**
	 * Created lazily. The Context passed on the first getInstance call is the one kept, and later
	 * contexts are ignored.
	 */
	private static MoneyClient instance = null;
	private GiveMoneyListener giveMoneyListener;
	private GetTotalMoneyListener getTotalMoneyListener;
	private SpendMoneyListener spendMoneyListener;
	private GetADAcountListener getAdAccountListener;
	private Context context = null;
	HttpClient httpClient = null;
	/**
	 * Holds the lowercased device ID or "emulator0000000". It is also the default publisher user
	 * id for loadShop.
	 */
	String userId = "";
	private String deviceName = "", osType = "", osVersion = "", countryCode = "", language = "", appVersion = "";
	private int appVersionCode = 1;
	private String libraryVersion = "", screenDensity = "", screenLayoutSize = "";
	private String screenWidth = "", screenHeight = "";
	/**
	 * Fixed query string built once in the constructor, with no leading '&'. Requests extend it
	 * through getBaseParams.
	 */
	String params = "";
	Map<String, String> extraParams = new HashMap<String, String>();
	/**
	 * Made with the no-argument constructor, so it binds to the Looper of the thread running the
	 * constructor. The first getInstance call must come from a thread with a Looper, such as the
	 * main thread, or construction throws.
	 */
	private final Handler handler = new Handler();
	/**
	 * amount stays -1 until a successful response is parsed. Worker threads write it and the
	 * success Runnables read it.
	 */
	private long amount = -1, adAccountBalance = 0;
	private String currencyName = "";
	/**
	 * Holds the status text or the raw response of the latest request. Every asynchronous method,
	 * getOnlineParams included, writes it, and the failure Runnables read it when they run.
	 */
	private String errorMessage = "";

	/**
	 * Prebuilt callbacks posted to handler. Each reads the shared result fields at the moment it
	 * runs, not at the moment it was posted.
	 */
	private final Runnable giveMoneyFailedTask = new Runnable() {

		public void run() {
			giveMoneyListener.giveMoneyFailed(errorMessage);
		}
	};

	private final Runnable giveMoneySuccessTask = new Runnable() {

		public void run() {
			giveMoneyListener.giveMoneySuccess(amount);
		}

	};

	private final Runnable spendMoneyFailedTask = new Runnable() {

		public void run() {
			spendMoneyListener.spendMoneyFailed(errorMessage);
		}

	};

	private final Runnable spendMoneySuccessTask = new Runnable() {

		public void run() {
			spendMoneyListener.spendMoneySuccess(amount);
		}

	};

	private final Runnable getTotalMoneyFailedTask = new Runnable() {

		public void run() {
			getTotalMoneyListener.getTotalMoneyFailed(errorMessage);
		}

	};

	private final Runnable getTotalMoneySuccessTask = new Runnable() {

		public void run() {
			getTotalMoneyListener.getTotalMoneySuccessed(currencyName, amount);
		}

	};

	private final Runnable getAdAccountFailedTask = new Runnable() {

		public void run() {
			getAdAccountListener.getADAcountFailed(errorMessage);
		}

	};

	private final Runnable getAdAccountSuccessTask = new Runnable() {

		public void run() {
			getAdAccountListener.getADAcountSuccessed(currencyName, adAccountBalance);
		}

	};

	private MoneyClient(Context context) {
		httpClient = new HttpClient();
		this.context = context;
		initDeviceInfo();
		params += "device_id=" + userId + "&";
		params += "imsi=" + getSubscriberId(context) + "&";
		params += "device_name=" + deviceName + "&";
		params += "os_type=" + osType + "&";
		params += "os_version=" + osVersion + "&";
		params += "country_code=" + countryCode + "&";
		params += "language=" + language + "&";
		params += "app_id=" + AppConfig.getAppId(context) + "&";
		params += "app_package_name=" + context.getPackageName() + "&";
		params += AppConfig.extraParamName + "=" + AppConfig.getExtraParamValue(context) + "&";
		params += "app_version=" + appVersion + "&";
		params += "appvc=" + appVersionCode + "&";
		params += "library_version=" + libraryVersion;

		String screenParams = "";
		if ((this.screenDensity.length() > 0) && (this.screenLayoutSize.length() > 0)) {
			screenParams = "&";
			screenParams = screenParams + "screen_density=" + this.screenDensity + "&";
			screenParams = screenParams + "screen_layout_size=" + this.screenLayoutSize;
		}

		params += (screenParams + "&");
		params += ("screen_width=" + this.screenWidth);
		params += ("&");
		params += ("screen_height=" + this.screenHeight);

	}

	/**
	 * Not synchronized, so only the context from the first call is used.
	 */
	static MoneyClient getInstance(Context context) {
		if (instance == null) {
			instance = new MoneyClient(context);
		}
		return instance;
	}

	private void setAmount(long amount) {
		// Mirrors the balance into Htcmob's static fields, so it can be read without a callback.
		Htcmob.totalMoney = amount;
		this.amount = amount;
	}

	private void setAmountAndCurrency(final long amount, final String currencyName) {
		Htcmob.totalMoney = amount;
		Htcmob.currencyName = currencyName;
		this.currencyName = currencyName;
		this.amount = amount;
	}

	// Returns only the "&t=...&auth=..." suffix for the given request.
	private String appendAuth(String request) {
		long t = System.currentTimeMillis();
		request = request + "&t=" + t;
		// The signed text is the request passed in (giveMoney passes giveMoneyUrl plus its params)
		// followed by "&t=<millis>" and then the digest of the encoded key. Only t and auth are
		// returned. The key includes the text that initDeviceInfo appended to
		// AppConfig.moneyKeyPart.
		String key = ByteEncoder.encode((AppConfig.moneyKeyPart + AppConfig.keyPartMiddle + AppConfig.keyPartEnd).getBytes());
		return "&t=" + t + "&auth=" + StringUtil.digest(request + StringUtil.digest(key));
	}

	static String getSubscriberId(Context context) {
		if (subscriberId == null || "".equals(subscriberId)) {
			boolean permission_phone_state = (context
					.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
			// Without READ_PHONE_STATE the cache stays empty and "" is returned.
			if (permission_phone_state) {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					subscriberId = telephonyManager.getSubscriberId();
				}
				// getSubscriberId can return null, for example with no SIM. It is normalized to ""
				// so the query string never holds "null".
				if (subscriberId == null) {
					subscriberId = "";
				}
			}
		}
		return subscriberId;
	}

	/**
	 * Every lookup sits inside the NameNotFoundException guard. If the package info cannot be
	 * read, all fields keep their initial values (empty strings, appVersionCode 1) and userId
	 * stays "".
	 */
	private void initDeviceInfo() {
		try {
			PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
			this.appVersion = packageInfo.versionName;
			this.appVersionCode = packageInfo.versionCode;
			this.osType = "android";
			this.deviceName = URLEncoder.encode(Build.MODEL);
			this.osVersion = URLEncoder.encode(Build.VERSION.RELEASE);
			this.countryCode = Locale.getDefault().getCountry();
			this.language = Locale.getDefault().getLanguage();
			// Changes the static key part that appendAuth signs with. The constructor runs once
			// for the singleton, so this runs once.
			AppConfig.moneyKeyPart += "language";
			this.libraryVersion = "3.0.5.2";
			boolean isEmulator = false;
			try {
				TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (manager != null) {
					userId = manager.getDeviceId();
				}
				// A missing, empty, all-zero or "0" ID falls through to the fixed placeholder
				// below. So does any exception, such as one from a missing permission.
				if (this.userId == null || this.userId.length() == 0
						|| this.userId.equals("000000000000000") || this.userId.equals("0")) {
					isEmulator = true;
					userId = null;
				} else {
					userId = userId.toLowerCase();
				}
			} catch (Exception ex) {
				isEmulator = true;
				userId = null;
			}

			if (isEmulator) {
				userId = "emulator0000000";
			}

			try {
				DisplayMetrics dm = new DisplayMetrics();
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
				Configuration configuration = context.getResources().getConfiguration();
				this.screenDensity = "" + dm.densityDpi;
				// Masks the layout flags down to the screen-size class, a small integer such as 2
				// for a normal screen.
				this.screenLayoutSize = "" + (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
				this.screenWidth = "" + dm.widthPixels;
				this.screenHeight = "" + dm.heightPixels;
			} catch (Exception ex) {
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Returns "-1" when the response is null, empty or has no braces. Otherwise it parses the text
	 * from the first '{' to the last '}', so "ok{\"a\":\"5\"}\n" gives "5" for field "a". A
	 * missing field or bad JSON makes getString throw, and "" is returned.
	 */
	String parseJsonField(String responseData, String field) {

		String ret = "";
		JSONObject resp = null;
		try {
			if (responseData == null || responseData == "" || responseData.trim() == "") {
				return "-1";
			}

			if (responseData.indexOf("{") == -1 || responseData.indexOf("}") == -1) {
				return "-1";
			}

			responseData = responseData.substring(responseData.indexOf("{"), responseData.lastIndexOf("}") + 1);
			resp = new JSONObject(responseData);
			if (resp != null) {
				ret = resp.getString(field);
			}

		} catch (Exception ex) {
			return ret;
		}

		return ret;
	}

	void saveParams() {
		// Passes the current base params, network type included, to StringUtil for storage.
		StringUtil.saveParams(context, getBaseParams());
	}

	void giveMoney(final int points, GiveMoneyListener giveMoneyListener) {
		this.giveMoneyListener = giveMoneyListener;
		// The request and its auth suffix are built on the calling thread. Only the HTTP call and
		// the parsing run on the worker thread.
		String params = getBaseParams();
		params += "&give_point=" + points;
		params += "&snuid=" + StringUtil.getSnuid(context);
		params += appendAuth(AppConfig.giveMoneyUrl + params);
		final String finalParams = params;
		Thread t = new Thread(new Runnable() {

			public void run() {
				String responseData = httpClient.request(AppConfig.giveMoneyUrl, finalParams);
				// Status "1" with a non-negative user_account updates the balance and posts
				// success. An empty body, any other status, an empty account or a negative account
				// posts failure. For example, {"status":"1","user_account":"120"} sets amount to
				// 120.
				if (responseData != null && !responseData.trim().equals("")) {
					// optString returns "" for a missing status rather than throwing, and "" then
					// fails the equals("1") test.
					errorMessage = parseJsonOptField(responseData, "status");
					if (errorMessage == null) {
						errorMessage = responseData;
						handler.post(giveMoneyFailedTask);
						return;
					} else if (errorMessage.equals("1")) {
						String amount = parseJsonField(responseData, "user_account");
						if ("".equals(amount)) {
							handler.post(giveMoneyFailedTask);
							return;
						} else {
							long longAmount = Long.parseLong(amount);
							if (longAmount < 0) {
								handler.post(giveMoneyFailedTask);
								return;
							} else {
								setAmount(longAmount);
								handler.post(giveMoneySuccessTask);
								return;
							}
						}
					} else {
						handler.post(giveMoneyFailedTask);
						return;
					}
				} else {
					// errorMessage becomes the empty or null body here.
					errorMessage = responseData;
					handler.post(giveMoneyFailedTask);
					return;
				}
			}

		});
		t.start();
	}

	/**
	 * Unlike giveMoney, the parameters are built and signed with StringUtil.signParams on the
	 * worker thread, and no snuid is sent.
	 */
	void spendMoney(final int points, SpendMoneyListener spendMoneyListener) {
		this.spendMoneyListener = spendMoneyListener;
		Thread t = new Thread(new Runnable() {

			public void run() {
				String params = getBaseParams();
				params += "&spend_point=" + points;
				params += StringUtil.signParams(params);
				String responseData = httpClient.request(AppConfig.spendMoneyUrl, params);
				// Maps the outcome to success or failure the same way giveMoney does.
				if (responseData != null && !responseData.trim().equals("")) {
					errorMessage = parseJsonOptField(responseData, "status");
					if (errorMessage == null) {
						errorMessage = responseData;
						handler.post(spendMoneyFailedTask);
						return;
					} else if (errorMessage.equals("1")) {
						String amount = parseJsonField(responseData, "user_account");
						if ("".equals(amount)) {
							handler.post(spendMoneyFailedTask);
							return;
						} else {
							long longAmount = Long.parseLong(amount);
							if (longAmount < 0) {
								handler.post(spendMoneyFailedTask);
								return;
							} else {
								setAmount(longAmount);
								handler.post(spendMoneySuccessTask);
								return;
							}
						}
					} else {
						handler.post(spendMoneyFailedTask);
						return;
					}
				} else {
					errorMessage = responseData;
					handler.post(spendMoneyFailedTask);
					return;
				}
			}

		});
		t.start();
	}

	void loadShop(WebView webView, Context context) {
		// Uses the device-derived userId as the publisher user id.
		loadShopForUser(webView, context, this.userId);
	}

	void loadShopForUser(WebView webView, Context context, String publisherUserId) {
		String params = getBaseParams();
		params += ("&publisher_user_id=" + publisherUserId);
		params += ("&snuid=" + StringUtil.getSnuid(context));
		String url = AppConfig.shopUrl + params;
		// Spaces become %20 before loading. params has no leading separator, so it is joined to
		// shopUrl as it is.
		webView.loadUrl(url.replaceAll(" ", "%20") + HttpClient.getUrlSuffix(context));
	}

	/**
	 * Reads the balance and currency name without a signature.
	 */
	void getTotalMoney(GetTotalMoneyListener getTotalMoneyListener) {

		this.getTotalMoneyListener = getTotalMoneyListener;

		Thread t = new Thread(new Runnable() {

			public void run() {

				String params = getBaseParams();
				String responseData = httpClient.request(AppConfig.totalMoneyUrl, params);

				if (responseData != null && !responseData.trim().equals("")) {
					errorMessage = parseJsonOptField(responseData, "status");
					if (errorMessage == null) {
						errorMessage = responseData;
						handler.post(getTotalMoneyFailedTask);
						return;
					} else if (errorMessage.equals("1")) {
						String amount = parseJsonField(responseData, "user_account");
						String currencyName = parseJsonField(responseData, "currency_name");
						String display = parseJsonField(responseData, "display");
						// A display of "1" or "0" is stored as "true" or "false" under
						// is_show_money_key. Any other value, including "" for a missing field,
						// leaves the stored flag unchanged. This happens before the amount check,
						// so the flag is saved even when the call then fails.
						if (display != null) {
							if (display.equals("1")) {
								StringUtil.putValue(context, "is_show_money_key", "true");
							} else if (display.equals("0")) {
								StringUtil.putValue(context, "is_show_money_key", "false");
							}
						}

						if ("".equals(amount)) {
							handler.post(getTotalMoneyFailedTask);
							return;
						} else {
							long longAmount = Long.parseLong(amount);
							if (longAmount < 0) {
								handler.post(getTotalMoneyFailedTask);
								return;
							} else {
								// On success the currency name is stored along with the balance,
								// both here and in Htcmob.
								setAmountAndCurrency(longAmount, currencyName);
								handler.post(getTotalMoneySuccessTask);
								return;
							}
						}
					} else {
						handler.post(getTotalMoneyFailedTask);
						return;
					}
				} else {
					errorMessage = responseData;
					handler.post(getTotalMoneyFailedTask);
					return;
				}
			}

		});
		t.start();
	}

	/**
	 * Nothing is reported back. On status "1", every occurrence of id's text is removed from the
	 * stored downed_ad_ids_key string.
	 */
	void removeDownedAd(final String id) {
		Thread t = new Thread(new Runnable() {

			public void run() {

				String params = getBaseParams();
				String postData = "c=" + id;
				String responseData = httpClient.requestWithData(AppConfig.removeAdUrl, params, postData);
				if (responseData != null && !responseData.trim().equals("")) {
					String status = parseJsonOptField(responseData, "status");
					if (status != null && status.equals("1")) {
						String adids = StringUtil.getValue(context, "downed_ad_ids_key");
						adids = adids.replace(id, "");
						StringUtil.putValue(context, "downed_ad_ids_key", adids);
					}
				}
			}

		});
		t.start();
	}

	/**
	 * Falls back to the value last saved for key, or default_value, when the request fails, the
	 * status is not "1" or p_value is blank. A fresh value is saved before it is delivered. Every
	 * branch delivers the result to listener through handler.
	 */
	void getOnlineParams(final String key, final GetOnlineParamsListener listener, final String default_value) {
		Thread t = new Thread(new Runnable() {

			public void run() {
				final String params = getBaseParams() + "&p_key=" + key;
				String result = httpClient.requestWithTimeout(AppConfig.onlineParamsUrl, params, 5000, 5000);
				if (result != null && !result.trim().equals("")) {
					errorMessage = parseJsonOptField(result, "status");
					if (errorMessage == null) {
						errorMessage = result;
						notifyListener(NetworkUtil.getSavedParam(context, key, default_value));
						return;
					} else if (errorMessage.equals("1")) {
						String value = parseJsonField(result, "p_value");
						if (value == null || value.trim().equals("")) {
							notifyListener(NetworkUtil.getSavedParam(context, key, default_value));
							return;
						} else {
							NetworkUtil.saveParam(context, key, value);
							notifyListener(value);
							return;
						}
					} else {
						notifyListener(NetworkUtil.getSavedParam(context, key, default_value));
						return;
					}
				} else {
					// Resets the shared message to "" when the response is empty.
					errorMessage = "";
					notifyListener(NetworkUtil.getSavedParam(context, key, default_value));
					return;
				}
			}

			private void notifyListener(final String value) {
				handler.post(new Runnable() {
					public void run() {
						listener.onParamsReturn(value);
					}
				});
			}

		});
		t.start();
	}

	/**
	 * Copies each manifest meta-data entry into a JSON object. It uses {"meta":"meta is null"}
	 * when there is none and {"exception":"..."} when the lookup fails, then passes the JSON text
	 * through StringUtil.encode.
	 */
	String getMetaDataJson(Context context) {

		PackageManager pkgManager = context.getPackageManager();
		JSONObject meta = new JSONObject();
		try {
			ApplicationInfo ai = pkgManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if (ai != null && ai.metaData != null) {
				for (String key : ai.metaData.keySet()) {
					meta.put(key, ai.metaData.get(key));
				}
			} else {
				meta.put("meta", "meta is null");
			}

		} catch (Exception ex) {
			meta = new JSONObject();
			try {
				meta.put("exception", ex.toString());
			} catch (JSONException e) {
			}
		}

		return StringUtil.encode(meta.toString());
	}

	/**
	 * Same extraction as parseJsonField, but optString gives "" for a missing field instead of
	 * throwing. Both methods return "-1" for empty or brace-less input and "" for JSON that cannot
	 * be parsed.
	 */
	String parseJsonOptField(String responseData, String field) {

		String ret = "";
		JSONObject resp = null;
		try {
			if (responseData == null || responseData == "" || responseData.trim() == "") {
				return "-1";
			}

			if (responseData.indexOf("{") == -1 || responseData.indexOf("}") == -1) {
				return "-1";
			}

			responseData = responseData.substring(responseData.indexOf("{"), responseData.lastIndexOf("}") + 1);
			resp = new JSONObject(responseData);
			if (resp != null) {
				ret = resp.optString(field);
			}

		} catch (Exception ex) {
			return ret;
		}

		return ret;
	}

	void markMoneyShown() {
		// Saves params first, then posts the URL-encoded meta-data as c=.... A status "1" reply
		// stores "ism" = "true", and any other reply leaves it untouched.
		Thread t = new Thread(new Runnable() {

			public void run() {
				saveParams();
				String params = getBaseParams();

				String metaJSON = getMetaDataJson(context);
				String postData = "c=" + URLEncoder.encode(metaJSON);
				String responseData = httpClient.requestWithData(AppConfig.metaDataUrl, params, postData);
				if (responseData != null && !responseData.trim().equals("")) {
					String status = parseJsonOptField(responseData, "status");
					if (status != null && status.equals("1")) {
						StringUtil.putValue(context, "ism", "true");
					}
				}
			}
		});
		t.start();
	}

	String getBaseParams() {
		// The network type is read on every call rather than fixed at construction.
		return params + "&net=" + NetworkUtil.getNetworkType(context);
	}

	/**
	 * Blocking counterpart of getOnlineParams, passing 2000/2000 instead of 5000/5000. It runs on
	 * the caller's thread and returns the fetched value, the saved one or default_value under the
	 * same rules, without touching errorMessage.
	 */
	String getOnlineParamsSync(String key, String default_value) {
		String ret = "";

		String params = getBaseParams() + "&p_key=" + key;
		String result = httpClient.requestWithTimeout(AppConfig.onlineParamsUrl, params, 2000, 2000);
		if (result != null && !result.trim().equals("")) {
			String status = parseJsonOptField(result, "status");
			if (status == null) {
				ret = NetworkUtil.getSavedParam(context, key, default_value);
			} else if (status.equals("1")) {
				String value = parseJsonField(result, "p_value");
				if (value == null || value.trim().equals("")) {
					ret = NetworkUtil.getSavedParam(context, key, default_value);
				} else {
					NetworkUtil.saveParam(context, key, value);
					ret = value;
				}
			} else {
				ret = NetworkUtil.getSavedParam(context, key, default_value);
			}
		} else {
			ret = NetworkUtil.getSavedParam(context, key, default_value);
		}

		return ret;
	}
}
