package com.rentanix.adlib;

/**
 * Result of a banner (AdlibAdView) or image ad (AdlibImageAdView) request.
 */
public interface AdlibAdListener {
	/**
	 * Called once the requested ad has arrived.
	 */
	void onReceiveAd();

	void onFailedToReceiveAd();
}
