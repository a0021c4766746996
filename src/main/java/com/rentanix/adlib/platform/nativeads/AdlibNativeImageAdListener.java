/*
 * Callback for a single-image query: one ad, or an error code.
 */
package com.rentanix.adlib.platform.nativeads;

public interface AdlibNativeImageAdListener {
	public void onReceiveAd(AdlibNativeItem ad);
	public void onError(int errcode);
}
