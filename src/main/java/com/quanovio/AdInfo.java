/*
 * Holds one ad's id and package name, fixed when it is built and read back through getters.
 */
package com.quanovio;

// The ad whose step ParamsBuilder.sendAdRequest reports.
final class AdInfo {

	private final String adId;
	private final String packageName;

	AdInfo(String adId, String packageName) {
		this.adId = adId;
		this.packageName = packageName;
	}

	String getAdId() {
		return adId;
	}

	String getPackageName() {
		return packageName;
	}
}
