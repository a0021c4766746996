package com.rentanix.adlib.dynamicad;

import android.content.Context;

import com.rentanix.adlib.platform.AdConstants;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public final class DynamicAdCache
{
	public Context context = null;
	private static DynamicAdCache instance = null;

	public Hashtable<String, DynamicAdCacheEntry> loadStates = new Hashtable<String, DynamicAdCacheEntry>();
	private Queue<JSONObject> pendingRequests = new LinkedList<JSONObject>();

	/**
	 * Lazily creates the single shared cache; the check and creation are not synchronized.
	 */
	public static DynamicAdCache getInstance()
	{
		if (instance == null)
			instance = new DynamicAdCache();
		return instance;
	}

	/**
	 * Records a fresh, uncached entry for the key, replacing any earlier one and its timestamp.
	 */
	void updateState(String key, int code)
	{
		try
		{
			if (loadStates == null)
				loadStates = new Hashtable<String, DynamicAdCacheEntry>();

			DynamicAdCacheEntry last = null;
			DynamicAdCacheEntry current = new DynamicAdCacheEntry();
			current.cached = false;
			current.code = code;
			current.data = null;
			current.date = new Date();

			// on repeated network errors, step to the next retry interval
			if (code == 300 && (last = loadStates.get(key)) != null)
			{
				// Wraps to index 0 after the last NETWORK_INTERVAL slot, so a run of failures
				// cycles through the intervals instead of running past the array.
				if (last.intervalIndex < AdConstants.NETWORK_INTERVAL.length - 1)
					current.intervalIndex = last.intervalIndex + 1;
				else
					current.intervalIndex = 0;
			}
			loadStates.put(key, current);
		} catch (Exception e)
		{
		}
	}
}
