/*
 * Checks each MoneyClient and ParamsBuilder job against a new StandInServer per test, whose
 * balances live only in its memory. The host app comes from Example.hostApp. setUp clears both
 * singletons' instance fields by reflection before getInstance, so each test works with the
 * current context. tearDown stops the server so the next test can bind the same port. Jobs with
 * callbacks are read through Results.await, and jobs without them through Results.awaitChange on
 * saved preferences.
 */
package com.quanovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

// Each job of MoneyClient and ParamsBuilder against the stand-in server, then the error paths they rest on.
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	private final Map<String, String> onlineParams = new HashMap<String, String>();
	private final Results results = new Results();
	private StandInServer server;
	private Context context;
	private MoneyClient client;

	@Before
	public void setUp() throws Exception {
		// The server keeps this same map, so clearing it during a test changes what the server
		// answers.
		onlineParams.put("greeting", "hello");
		server = new StandInServer(AppConfig.serverUrl, "gold", onlineParams);
		// The SDK's singletons would keep the previous test's context.
		for (Class<?> type : new Class<?>[] { MoneyClient.class, ParamsBuilder.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			// A static field is set with a null target. Both classes must declare a field named
			// instance, or getDeclaredField throws.
			instance.set(null, null);
		}
		context = Example.hostApp();
		client = MoneyClient.getInstance(context);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void giveMoneyAddsToTheBalance() throws Exception {
		client.giveMoney(5, results);
		assertEquals("giveMoneySuccess 5", results.await());
		client.giveMoney(3, results);
		assertEquals("giveMoneySuccess 8", results.await());
		// Htcmob.totalMoney holds the last balance the server reported: 5 plus 3 is 8.
		assertEquals(8, Htcmob.totalMoney);
	}

	@Test
	public void spendMoneyTakesPointsOffAndFailsBeyondTheBalance() throws Exception {
		client.giveMoney(10, results);
		results.await();
		client.spendMoney(4, results);
		assertEquals("spendMoneySuccess 6", results.await());
		client.spendMoney(7, results);
		// Spending 7 of a balance of 6 gets status "0" from the server, and the failure callback
		// gets "0". The total below confirms the balance is still 6.
		assertEquals("spendMoneyFailed 0", results.await());
		client.getTotalMoney(results);
		assertEquals("getTotalMoneySuccessed gold 6", results.await());
	}

	@Test
	public void getTotalMoneyReadsBalanceCurrencyAndDisplayFlag() throws Exception {
		client.giveMoney(7, results);
		results.await();
		client.getTotalMoney(results);
		assertEquals("getTotalMoneySuccessed gold 7", results.await());
		assertEquals("gold", Htcmob.currencyName);
		// The server's display value "1" ends up saved as "true" under is_show_money_key, which
		// HttpClient.getUrlSuffix appends to URLs.
		assertEquals("true", StringUtil.getValue(context, "is_show_money_key"));
	}

	@Test
	public void loadShopOpensThePageOfTheDeviceUserOrANamedUser() throws Exception {
		client.giveMoney(2, results);
		results.await();
		// The total call stores the display flag, so the shop URL below ends in display=true.
		client.getTotalMoney(results);
		results.await();
		WebView webView = new WebView(context);
		client.loadShop(webView, context);
		String url = shadowOf(webView).getLastLoadedUrl();
		// Under Robolectric the device id is emulator0000000, and loadShop uses it both as
		// device_id and as publisher_user_id.
		assertTrue(url, url.startsWith(AppConfig.shopUrl + "device_id=emulator0000000&"));
		assertTrue(url, url.contains("&app_id=app-1&") && url.contains("&channel=example&"));
		assertTrue(url, url.endsWith("&publisher_user_id=emulator0000000&snuid=&display=true"));
		// Fetching the page with the SDK's own HttpClient shows the server's per-user balance. The
		// device user has 2 gold, and alice, never given points, has 0.
		assertTrue(client.httpClient.request(url, "").contains("emulator0000000: 2 gold"));
		client.loadShopForUser(webView, context, "alice");
		url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(client.httpClient.request(url, "").contains("alice: 0 gold"));
	}

	@Test
	public void getOnlineParamsReadsTheServersValue() throws Exception {
		client.getOnlineParams("greeting", results, "default");
		assertEquals("onParamsReturn hello", results.await());
		assertEquals("hello", client.getOnlineParamsSync("greeting", "default"));
	}

	@Test
	public void markMoneyShownReportsTheMetaData() throws Exception {
		// getMetaDataJson returns Base64 of a JSON text, and decoding it shows the app id entry
		// from hostApp's manifest meta-data.
		String meta = new String(Base64.decode(client.getMetaDataJson(context), Base64.DEFAULT), "UTF-8");
		assertTrue(meta, meta.contains("\"" + AppConfig.appIdKey + "\":\"app-1\""));
		client.markMoneyShown();
		// The saved "ism" flag goes from "" to "true" after the report; awaitChange polls for
		// about ten seconds at most.
		assertEquals("true", Results.awaitChange(context, "ism", ""));
	}

	@Test
	public void removeDownedAdDropsTheIdFromTheSavedList() throws Exception {
		StringUtil.putValue(context, "downed_ad_ids_key", "ad1,ad2");
		client.removeDownedAd("ad1");
		// Only the id text is removed and its comma stays, so "ad1,ad2" becomes ",ad2".
		assertEquals(",ad2", Results.awaitChange(context, "downed_ad_ids_key", "ad1,ad2"));
	}

	@Test
	public void sendAdRequestReportsTheStepAndFailsOnStatusZero() {
		ParamsBuilder builder = ParamsBuilder.getInstance(context);
		// The server answers status 1 only when ad_id and package_name are both non-empty, so the
		// empty AdInfo gets 0 and false.
		assertTrue(builder.sendAdRequest(new AdInfo("7", "com.example.game")));
		assertFalse(builder.sendAdRequest(new AdInfo("", "")));
	}

	@Test
	public void sendAdRequestWorksForAHostAppWithoutVersionName() {
		// A host app whose versionName is null must still be able to report an ad step.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = null;
		assertTrue(ParamsBuilder.getInstance(context).sendAdRequest(new AdInfo("7", "com.example.game")));
	}

	@Test
	public void replyWithoutJsonEndsInTheFailedCallback() throws Exception {
		String giveMoneyUrl = AppConfig.giveMoneyUrl;
		// Pointing the give URL at the shop makes the reply HTML instead of JSON, and the failure
		// callback then gets "-1". The finally block restores the static field, which every test
		// shares.
		AppConfig.giveMoneyUrl = AppConfig.shopUrl;
		try {
			client.giveMoney(5, results);
			assertEquals("giveMoneyFailed -1", results.await());
		} finally {
			AppConfig.giveMoneyUrl = giveMoneyUrl;
		}
	}

	@Test
	public void onlineParamFallsBackToTheSavedValueThenTheDefault() throws Exception {
		// The server's "hello" is kept, so the kept value still comes back after the map is
		// emptied and the server sends "". An unknown key gives the default. Once the server is
		// stopped, the kept value is returned and the default is used for a key never kept.
		assertEquals("hello", client.getOnlineParamsSync("greeting", "default"));
		onlineParams.clear();
		assertEquals("hello", client.getOnlineParamsSync("greeting", "default"));
		client.getOnlineParams("other", results, "default");
		assertEquals("onParamsReturn default", results.await());
		server.stop();
		client.getOnlineParams("greeting", results, "default");
		assertEquals("onParamsReturn hello", results.await());
		assertEquals("default", client.getOnlineParamsSync("other", "default"));
	}
}
