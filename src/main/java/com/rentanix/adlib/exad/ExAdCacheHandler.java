/*
 * Turns the reply to one exchange-ad request into a listener call and a cache entry. what 1 is a
 * connection failure, stored as 300. what 2 carries the body string, which needs result "0" and,
 * with it, data and interval. A loaded ad is built into HTML and passed to onLoaded with nothing
 * stored. No ad stores 200 with the server's interval as ttl, and an unparseable reply stores 400.
 */
package com.rentanix.adlib.exad;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

final class ExAdCacheHandler extends Handler
{
	final ExAdCache cache;
	private final JSONObject params;
	private final int prod;
	private final String key;

	ExAdCacheHandler(ExAdCache cache, JSONObject params, int prod, String key)
	{
		super();
		this.cache = cache;
		this.params = params;
		this.prod = prod;
		this.key = key;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		AdListener adListener = null;
		try
		{
			adListener = (AdListener) params.get("adListener");
		} catch (JSONException e)
		{
		}
		switch (msg.what)
		{
			case 1:
				LogUtil.getInstance().logDebug(getClass(), "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));
				cache.updateState(this.key, 300, -1);

				if (adListener != null)
					adListener.onError(300);
				break;

			case 2:
				LogUtil.getInstance().logDebug(getClass(), "HTTP Connection : Success");
				String body = (String) msg.obj;
				// Stays -1 unless the server sends an interval, in which case updateState keeps
				// the default ttl.
				int interval = -1;
				int code;
				try
				{
					JSONObject json = new JSONObject(body);

					boolean noAd = true;
					JSONObject data = null;
					if (json.getString("result").equals("0"))
					{
						data = json.getJSONObject("data");
						interval = data.getInt("interval");
						if (!data.isNull("count") && data.getInt("count") == 1)
						{
							noAd = false;
						}
					}

					if (!noAd)
					{
						try
						{
							boolean isConvert = false;
							try
							{
								// convert and bgcolor are optional; when absent, the markup is
								// wrapped and the color stays null.
								isConvert = data.getString("convert").equals("Y");
							} catch (Exception e)
							{
							}

							String bgColor = null;
							try
							{
								bgColor = data.getJSONObject("ad").getString("bgcolor");
							} catch (Exception e)
							{
							}

							String adm = data.getJSONObject("ad").getString("adm");
							adm = cache.buildHtml(adm, isConvert, this.prod);
							if (adListener != null)
								adListener.onLoaded(adm, bgColor);
							// Leaves the switch before updateState, so a loaded ad never blocks a
							// later identical request.
							break;
						} catch (Exception e)
						{
							noAd = true;
						}
					}

					// Example: interval 60 with count 0 makes identical requests fail with 200 for
					// the next 60 seconds without reaching the network.
					cache.updateState(this.key, 200, interval);
					if (adListener != null)
						adListener.onError(200);
				} catch (Exception e)
				{
					LogUtil.getInstance().logError(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
					code = 400;
					cache.updateState(this.key, code, -1);

					if (adListener != null)
					{
						adListener.onError(code);
					}
				}
				break;
		}
	}
}
