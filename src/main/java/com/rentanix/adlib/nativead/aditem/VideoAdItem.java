package com.rentanix.adlib.nativead.aditem;

/**
 * A video ad: videoUrl is the short video cached on the device, playUrl the full one. playType 1
 * opens the full-screen player on a tap; forceTime is the seconds it must be watched.
 */
public class VideoAdItem extends AdItem {
	public String timeReportUrl;
	public String showReportUrl;
	public String playUrl;
	public String videoUrl;
	public int videoLength;
	public int forceTime;
	public int playType;
}
