/*
 * Receives either a currency name with a balance, or an error string.
 */
package com.quanovio;

public interface GetADAcountListener {

	void getADAcountSuccessed(String currencyName, long balance);

	void getADAcountFailed(String error);
}
