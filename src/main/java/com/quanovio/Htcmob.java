package com.quanovio;

// The user's points as the server last gave them.
final class Htcmob {

	static long totalMoney = 0;
	static String currencyName = "";
}
