/*
 * Holds the ad SDK's settings as plain fields, read through final getters, so code outside the
 * package sees them read-only. The class assigns nothing beyond its field initializers. Because
 * the fields are protected and the class is final, only code in this same package can fill them
 * in. Several fields have no getter here and are reachable only from package code: the JSON
 * objects, the device and session ids, the retry and timeout counts, and lastUpdateTime.
 */
package com.rentanix.adlib.platform;

import org.json.JSONObject;

public final class AdConfig {
	protected JSONObject baseJson;
	protected JSONObject extraJson;
    protected String deviceId;
    protected String sessionId;

	protected String appKey;
	protected String appVersion;
	/**
	 * Starts at 100 until package code assigns another value. Int fields with no initializer, such
	 * as retryDelay, adWidth or maxRequests, start at 0 instead.
	 */
	protected int defaultRate = 100;

	protected boolean enabled;
	/**
	 * If counted in seconds, as the names state, these defaults are 600 = 10 minutes, 7200 = 2
	 * hours and 604800 = 7 days (7 × 86400).
	 */
	protected int refreshSeconds = 600;
	protected int continueSeconds = 7200;
	protected int recentShowSeconds = 604800;
	protected JSONObject networkJson;
	protected String exchangeAdUrl;
	protected String demoExchangeAdUrl;
	protected int retryDelay;
	protected int connectTimeout;
	protected int maxRequests;
	/**
	 * Both flags below start false, so debug mode and the wifi-only restriction are off unless
	 * package code sets them.
	 */
	protected boolean debugMode = false;
	protected JSONObject nativeJson;
	protected String nativeAdUrl;
	protected String demoNativeAdUrl;
	protected int retryCount;
	protected int requestTimeout;
	protected int dravibexCount;
	protected JSONObject dravibexJson;
	protected String dravibexAdUrl;
	protected String demoDravibexAdUrl;
	protected int adWidth;
	protected int adHeight;
	protected int bannerRefreshSeconds;
	protected String engineUrl;
	protected int engineLength;
	protected boolean wifiOnly = false;
	protected int closeButtonDelay = 15;
	protected int virtualAdInterval;
	protected String dynamicAdUrl;
	protected String demoDynamicAdUrl;

    /**
     * Starts at -1 rather than the default 0, so it differs from a field that was never
     * initialized. No getter here exposes it, so only package code reads or changes it.
     */
    protected long lastUpdateTime = -1;
    
    public final String getAppKey() {return appKey;}
	public final String getAppVersion() {return appVersion;}
	public final int getDefaultRate() {return defaultRate;}
    
	public final boolean isEnabled() {return enabled;}
	public final int getRefreshSeconds() {return refreshSeconds;}
	public final int getContinueSeconds() {return continueSeconds;}
	public final int getRecentShowSeconds() {return recentShowSeconds;}
	
	public final String getExchangeAdUrl() { return exchangeAdUrl;}
	public final String getDemoExchangeAdUrl() { return demoExchangeAdUrl; }
	public final int getMaxRequests() { return maxRequests; }
	
	public final String getNativeAdUrl() {return nativeAdUrl;}
	public final String getDemoNativeAdUrl() {return demoNativeAdUrl;}
	
	public final int getDravibexCount() {return dravibexCount;}
	public final String getDravibexAdUrl() {return dravibexAdUrl;}
	public final String getDemoDravibexAdUrl() {return demoDravibexAdUrl;}
	
	public final int getAdWidth() {return adWidth;}
	public final int getAdHeight() {return adHeight;}
	public final int getBannerRefreshSeconds() {return bannerRefreshSeconds;}
	public final String getEngineUrl() {return engineUrl;}
	public final int getEngineLength() {return engineLength;}

	public final boolean isDebugMode() {return debugMode;}
	public final boolean isWifiOnly() {return wifiOnly;}
	public final int getCloseButtonDelay() { return closeButtonDelay;}
	public final int getVirtualAdInterval() { return virtualAdInterval;}
	public final String getDynamicAdUrl() { return dynamicAdUrl;}
	public final String getDemoDynamicAdUrl() { return demoDynamicAdUrl;}

}
