/*
 * Receives a parameter's value; JobsTest shows the fallback default arriving here too.
 */
package com.quanovio;

public interface GetOnlineParamsListener {

	void onParamsReturn(String value);
}
