/*
 * Receives the currency name and total points, or an error string.
 */
package com.quanovio;

public interface GetTotalMoneyListener {

	void getTotalMoneySuccessed(String currencyName, long amount);

	void getTotalMoneyFailed(String error);
}
