/*
 * Callback pair a listener implements: success hands over an amount, failure an error text.
 */
package com.quanovio;

public interface SpendMoneyListener {

	void spendMoneySuccess(long amount);

	void spendMoneyFailed(String error);
}
