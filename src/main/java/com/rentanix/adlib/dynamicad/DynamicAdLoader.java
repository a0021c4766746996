/*
 * Collects the settings for a dynamic-ad request (media key, listener, live or demo type, house
 * flag) and hands them to the shared DynamicAdCache as one JSON params object. The constructor
 * needs a non-null context, which also becomes the cache's context for later requests.
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;
import android.util.Log;

import com.rentanix.adlib.platform.AdPlatform;

import org.json.JSONObject;

public final class DynamicAdLoader
{
	public Context context = null;
	public String key = null;
	public DynamicAdListener listener = null;
	public int adType = 0;
	public boolean houseAd = false;

	public DynamicAdLoader(Context context)
	{
		if (context == null)
		{
			Log.e("ADLIB_SDK", "Context cannot be null.");
			return;
		}
		this.context = context;
		this.key = null;
		// The cache is shared, so the context of the most recently constructed loader is the one
		// all requests use.
		DynamicAdCache.getInstance().context = context;
	}

	/**
	 * Requests a dynamic ad of the given size (dp): adType 0 asks the live URL, 1 the demo URL.
	 */
	public final void loadAd(int width, int height)
	{
		if (this.listener == null)
		{
			Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			return;
		}
		try
		{
			// Any adType other than 1, not only 0, selects the live URL.
			String url = this.adType == 1 ? AdPlatform.getInstance().adConfig.getDemoDynamicAdUrl()
					: AdPlatform.getInstance().adConfig.getDynamicAdUrl();
			if (url == null || url.equals(""))
			{
				// A null or empty URL is reported as code 0 and nothing is sent.
				this.listener.onError(0);
				return;
			}
			JSONObject params = new JSONObject();
			params.put("adListener", this.listener);
			params.put("url", url);
			params.put("mediaKey", this.key);
			params.put("width", width);
			params.put("height", height);
			params.put("isHouseAd", this.houseAd);
			DynamicAdCache.getInstance().send(params);
		} catch (Exception e)
		{
			this.listener.onError(100);
		}
	}
}
