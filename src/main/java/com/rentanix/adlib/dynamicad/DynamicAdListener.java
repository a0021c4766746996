package com.rentanix.adlib.dynamicad;

import org.json.JSONObject;

/**
 * Result of a dynamic ad request: the reply's "data" object, or an error code (200 no ad, 300
 * network, 400 data).
 */
public interface DynamicAdListener {
	void onError(int errorCode);

	void onAdsLoaded(JSONObject adDetail);
}
