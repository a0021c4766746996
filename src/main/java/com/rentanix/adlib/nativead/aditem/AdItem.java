package com.rentanix.adlib.nativead.aditem;

/**
 * One native ad as the server sends it (NativeAdManager.parseAdItem): its reports, landing page
 * and the contents a layout shows.
 */
public class AdItem {
	public String impressionUrl;
	public String clickUrl;
	public String buttonText;
	public String iconUrl;
	public String title;
	public String subtitle;
	public String description;
	public int width;
	public int height;
	public String bannerUrl;
	public String backgroundColor;

	@Override
	public String toString() {
		// Only the title and click URL, enough to tell ads apart in logs.
		return getClass().getSimpleName() + "[" + title + ", " + clickUrl + "]";
	}
}
