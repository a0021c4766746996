/*
 * Shared table of recent failed answers for dynamic-ad requests, plus the code that sends those
 * requests. DynamicAdLoader fills a params object and calls send. send builds the query and checks
 * the table, then either reports the stored error code at once or posts the request with a
 * DynamicAdCacheHandler that holds the same key. That handler later calls updateState to record
 * network and parse errors, which then block identical requests for a while.
 */
package com.rentanix.adlib.dynamicad;

import com.rentanix.adlib.dravibex.CacheEntry;
import android.content.Context;
import android.net.Uri;

import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequestTask;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public final class DynamicAdCache
{
	public Context context = null;
	private static DynamicAdCache instance = null;

	/**
	 * Keyed by AdPlatform.md5 of url plus encoded query; only updateState adds entries.
	 */
	public Hashtable<String, CacheEntry> loadStates = new Hashtable<String, CacheEntry>();
	private Queue<JSONObject> pendingRequests = new LinkedList<JSONObject>();

	public static DynamicAdCache getInstance()
	{
		if (instance == null)
			instance = new DynamicAdCache();
		return instance;
	}

	/**
	 * Posts the request unless an earlier answer to the same request still blocks it (a network
	 * error for the back-off step, any other error for its interval); a blocked request reports
	 * the stored code.
	 */
	void send(JSONObject params)
	{
		DynamicAdListener adListener = null;
		try
		{
			adListener = (DynamicAdListener) params.get("adListener");
			String url = params.getString("url");
			Uri.Builder builder = AdPlatform.getInstance().buildCommonParams(this.context);
			builder.appendQueryParameter("key", params.getString("mediaKey"));
			builder.appendQueryParameter("width", String.valueOf(params.getInt("width")));
			builder.appendQueryParameter("height", String.valueOf(params.getInt("height")));
			if (params.getBoolean("isHouseAd"))
				builder.appendQueryParameter("house", "Y");

			// Hashing the whole built query means two requests share an entry only when their
			// complete request URLs are identical.
			String key = AdPlatform.md5(url + "?" + builder.build().getEncodedQuery());
			CacheEntry entry = loadStates.get(key);
			if (entry != null)
			{
				long now = new Date().getTime();
				long blockSeconds = entry.errorCode == 300 ? AdConstants.NETWORK_INTERVAL[entry.retryStep] : entry.ttl;
				// Example: an entry stored 20 seconds ago with a 30-second block gives timestamp
				// >= now - 30000 ms, so the stored code is reported and nothing is sent.
				if (entry.timestamp.getTime() >= now - 1000L * blockSeconds)
				{
					adListener.onError(entry.errorCode);
					return;
				}
				// An expired entry is dropped, so the answer to the new request starts a fresh
				// record.
				loadStates.remove(key);
			}
			new HttpRequestTask(new DynamicAdCacheHandler(this, params, key)).execute(url, builder, HttpRequestTask.RequestMethod.POST);
		} catch (Exception e)
		{
			// A failure before the listener is read leaves no one to tell, so it passes without a
			// callback.
			if (adListener != null)
				adListener.onError(100);
		}
	}

	void updateState(String key, int code)
	{
		try
		{
			if (loadStates == null)
				loadStates = new Hashtable<String, CacheEntry>();

			CacheEntry last = null;
			CacheEntry current = new CacheEntry();
			current.persistent = false;
			current.errorCode = code;
			current.data = null;
			current.timestamp = new Date();

			// on repeated network errors, step to the next retry interval
			if (code == 300 && (last = loadStates.get(key)) != null)
			{
				// The step cycles and wraps: with three intervals, successive network errors give
				// 0, 1, 2, 0. A first error with no earlier entry keeps CacheEntry's own starting
				// step.
				if (last.retryStep < AdConstants.NETWORK_INTERVAL.length - 1)
					current.retryStep = last.retryStep + 1;
				else
					current.retryStep = 0;
			}
			loadStates.put(key, current);
		} catch (Exception e)
		{
		}
	}
}
