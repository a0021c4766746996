/*
 * Receives an exchange ad as finished HTML with an optional background color, or an error code.
 */
package com.rentanix.adlib.exad;

public interface AdListener
{
	public void onLoaded(String html, String bgColor);

	public void onError(int code);
}
