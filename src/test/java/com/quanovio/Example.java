/*
 * Runs the SDK once from end to end and prints each step. MoneyClient gives, spends and totals
 * points through a Results listener, then loads the shop page into a WebView and reads an online
 * parameter both ways. It also reports meta-data and removes a downloaded ad id, and ParamsBuilder
 * then sends an ad step. A StandInServer on AppConfig.serverUrl answers every request, and the
 * finally block stops it even when a step throws.
 */
package com.quanovio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

// A host app of the SDK, run under Robolectric against the stand-in server: mvn -B test -Dtest=Example
@RunWith(RobolectricTestRunner.class)
public class Example {

	// The host app's part: its version name, and its app id and channel in its manifest meta-data.
	static Context hostApp() {
		Context context = RuntimeEnvironment.getApplication();
		// This edits the PackageInfo that Robolectric's PackageManager hands out, so
		// AppConfig.getMetaData finds these keys.
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		info.versionName = "1.0";
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString(AppConfig.appIdKey, "app-1");
		info.applicationInfo.metaData.putString(AppConfig.channelKey, "example");
		return context;
	}

	@Test
	public void run() throws Exception {
		Map<String, String> onlineParams = new HashMap<String, String>();
		onlineParams.put("welcome", "Hello from the server");
		StandInServer server = new StandInServer(AppConfig.serverUrl, "coins", onlineParams);
		try {
			Context context = hostApp();
			MoneyClient client = MoneyClient.getInstance(context);
			// One Results is reused for every job; await clears its value, so each call waits for
			// the new callback.
			Results results = new Results();

			client.giveMoney(100, results);
			System.out.println("1. give 100: " + results.await());
			client.spendMoney(30, results);
			System.out.println("2. spend 30: " + results.await());
			client.getTotalMoney(results);
			System.out.println("3. total: " + results.await());

			WebView webView = new WebView(context);
			client.loadShop(webView, context);
			System.out.println("4. shop page: " + shadowOf(webView).getLastLoadedUrl());
			client.loadShopForUser(webView, context, "alice");
			System.out.println("4. alice's shop page: " + shadowOf(webView).getLastLoadedUrl());

			client.getOnlineParams("welcome", results, "(default)");
			System.out.println("5. online parameter: " + results.await());
			System.out.println("5. online parameter, sync: " + client.getOnlineParamsSync("welcome", "(default)"));

			client.markMoneyShown();
			// markMoneyShown has no callback, so this step waits for the saved "ism" value to move
			// off "". JobsTest expects that value to be "true".
			System.out.println("6. meta-data reported: " + Results.awaitChange(context, "ism", ""));

			StringUtil.putValue(context, "downed_ad_ids_key", "ad1,ad2");
			client.removeDownedAd("ad1");
			System.out.println("7. downloaded ads left: " + Results.awaitChange(context, "downed_ad_ids_key", "ad1,ad2"));

			AdInfo ad = new AdInfo("ad2", "com.example.game");
			// sendAdRequest runs on this thread, and its boolean is printed as it comes back.
			System.out.println("8. ad step reported: " + ParamsBuilder.getInstance(context).sendAdRequest(ad));
		} finally {
			server.stop();
		}
	}
}
