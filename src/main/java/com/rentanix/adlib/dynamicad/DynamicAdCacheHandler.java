/*
 * Receives the outcome of one dynamic-ad request on the thread whose Looper the no-argument
 * Handler constructor bound, and turns it into listener calls and cache state. Message what 1 is a
 * failed connection, recorded as 300. what 2 carries the body string, which must parse with result
 * "0", a data object and an interval. Only network and parse failures are written back to the
 * cache; an unusable or absent ad reports 200 without storing anything.
 */
package com.rentanix.adlib.dynamicad;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class DynamicAdCacheHandler extends Handler
{
	final DynamicAdCache cache;
	private final JSONObject params;
	private final String key;

	public DynamicAdCacheHandler(DynamicAdCache cache, JSONObject params, String key)
	{
		super();
		this.cache = cache;
		this.params = params;
		this.key = key;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		DynamicAdListener adListener = null;
		try
		{
			// A missing listener leaves adListener null; every callback below checks for that.
			adListener = (DynamicAdListener) params.get("adListener");
		} catch (JSONException e)
		{
		}
		switch (msg.what)
		{
			case 1:
				LogUtil.getInstance().logDebug(getClass(), "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));
				cache.updateState(this.key, 300);

				if (adListener != null)
					adListener.onError(300);
				break;

			case 2:
				LogUtil.getInstance().logDebug(getClass(), "HTTP Connection : Success");
				String body = (String) msg.obj;
				int code;
				try
				{
					boolean noAd = true;
					JSONObject json = new JSONObject(body);
					if (json.getString("result").equals("0"))
					{
						JSONObject data = json.getJSONObject("data");
						// fails the parse when no interval is present
						data.getInt("interval");
						// An ad counts only when count is exactly 1; an absent or null count means
						// no ad.
						if (!data.isNull("count") && data.getInt("count") == 1)
						{
							try
							{
								JSONObject ad = data.getJSONObject("ad");
								String imageURL = ad.getString("img");

								// Starts loading the ad image with no target view, using the
								// context last given to the cache.
								AdPlatform.getInstance().loadImageWithCallback(imageURL, null, cache.context);
								noAd = false;

								if (adListener != null)
									adListener.onAdsLoaded(data);
							} catch (Exception ee)
							{
								noAd = true;
							}
						} else
							noAd = true;
					} else
						noAd = true;

					if (noAd)
					{
						if (adListener != null)
							adListener.onError(200);
					}
				} catch (Exception e)
				{
					LogUtil.getInstance().logError(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
					code = 400;
					cache.updateState(this.key, code);

					if (adListener != null)
						adListener.onError(code);
				}

				break;
		}
	}
}
