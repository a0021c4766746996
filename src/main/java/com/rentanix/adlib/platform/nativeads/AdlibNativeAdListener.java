/*
 * Callback for a list query: the ads received, or an error code.
 */
package com.rentanix.adlib.platform.nativeads;

import java.util.ArrayList;

public interface AdlibNativeAdListener {
	public void onReceiveAd(ArrayList<AdlibNativeItem> ads);
	public void onError(int errcode);
}
