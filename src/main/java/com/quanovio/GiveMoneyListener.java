/*
 * Success carries the new balance: giving 5 then 3 reports 8 in JobsTest.
 */
package com.quanovio;

public interface GiveMoneyListener {

	void giveMoneySuccess(long amount);

	void giveMoneyFailed(String error);
}
