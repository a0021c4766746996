package com.rentanix.adlib.platform.interstitial;

/**
 * An interstitial loader that walks its source list (native, exchange, 3D); tryNext moves on to
 * the next source.
 */
public abstract class InterstitialBase {
	/**
	 * Called when the current source fails; moves to the next.
	 */
	public abstract void tryNext();
}
