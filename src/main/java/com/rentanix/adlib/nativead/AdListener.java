/*
 * Callback interface through which native ad requests report loaded, prepared, failed, empty and
 * counted results.
 */
package com.rentanix.adlib.nativead;

import org.json.JSONObject;

public interface AdListener {
	public void onAdLoaded(JSONObject item);
	public void onAdFailed(int errorCode);
	public void onAdPrepared(JSONObject item);
	public void onNoAd();
	public void onAdListLoaded(int count);
	public void onAdCacheFailed();
}
