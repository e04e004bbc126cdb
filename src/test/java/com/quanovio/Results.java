package com.quanovio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

// The host app's listener for the example and the tests: it records what a job's callback hands back.
final class Results implements GiveMoneyListener, SpendMoneyListener, GetTotalMoneyListener, GetOnlineParamsListener {

	private String result;

	public void giveMoneySuccess(long amount) {
		result = "giveMoneySuccess " + amount;
	}

	public void giveMoneyFailed(String error) {
		result = "giveMoneyFailed " + error;
	}

	public void spendMoneySuccess(long amount) {
		result = "spendMoneySuccess " + amount;
	}

	public void spendMoneyFailed(String error) {
		result = "spendMoneyFailed " + error;
	}

	public void getTotalMoneySuccessed(String currencyName, long amount) {
		result = "getTotalMoneySuccessed " + currencyName + " " + amount;
	}

	public void getTotalMoneyFailed(String error) {
		result = "getTotalMoneyFailed " + error;
	}

	public void onParamsReturn(String value) {
		result = "onParamsReturn " + value;
	}

	// Runs the callbacks posted to the main thread until one has come, and hands it on.
	String await() throws InterruptedException {
		for (int i = 0; i < 1000 && result == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		String answer = result;
		result = null;
		return answer;
	}

	// Waits until a job's thread has changed the saved value, and hands on the new one.
	static String awaitChange(Context context, String key, String before) throws InterruptedException {
		for (int i = 0; i < 1000 && StringUtil.getValue(context, key).equals(before); i++) {
			Thread.sleep(10);
		}
		return StringUtil.getValue(context, key);
	}
}
