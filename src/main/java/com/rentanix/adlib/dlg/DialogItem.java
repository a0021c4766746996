package com.rentanix.adlib.dlg;

/**
 * One campaign dialog. target is "x" (anyone), "<=n", ">=n" or "=n" against
 * AdlibConfig.targetValue; it shows at most maxCount times, each time with rate percent chance.
 */
public final class DialogItem {
	public String id;
	public String spot;
	/**
	 * "x" is also used when a campaign item omits "target".
	 */
	public String target = "x";
	public int maxCount;
	public int rate;
	public String imageUrl;
	public String landingUrl;
}
