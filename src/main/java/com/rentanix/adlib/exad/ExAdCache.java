/*
 * Shared cache and sender for exchange-ad requests. send builds the request query and checks
 * loadStates for a recent answer to the identical URL. It then either reports the stored code or
 * posts the request with an ExAdCacheHandler. That handler calls updateState with the result and
 * uses buildHtml to turn returned ad markup into a full page. requestAllowed records whether the
 * last send went to the network.
 */
package com.rentanix.adlib.exad;

import com.rentanix.adlib.dravibex.CacheEntry;
import android.content.Context;
import android.net.Uri;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public final class ExAdCache
{
	Context context = null;
	private static ExAdCache instance = null;

	/**
	 * Keyed by AdPlatform.md5 of the full request URL; each entry holds an error code, a
	 * timestamp, a ttl and a retry step.
	 */
	Hashtable<String, CacheEntry> loadStates = new Hashtable<String, CacheEntry>();
	private Queue<JSONObject> pendingRequests = new LinkedList<JSONObject>();
	public boolean requestAllowed = true;

	public static ExAdCache getInstance()
	{
		if (instance == null)
			instance = new ExAdCache();
		return instance;
	}

	/**
	 * Clears and drops both collections and the singleton. The next getInstance then builds an
	 * empty cache whose context stays null until a loader sets it.
	 */
	public final void release()
	{
		if (loadStates != null)
		{
			loadStates.clear();
			loadStates = null;
		}
		if (pendingRequests != null)
		{
			pendingRequests.clear();
			pendingRequests = null;
		}
		instance = null;
	}

	void send(JSONObject params)
	{
		try
		{
			AdListener adListener = (AdListener) params.get("adListener");
			String url = params.getString("url");
			String mediaKey = params.getString("mediaKey");
			int type = params.getInt("type");
			int prod = params.getInt("prod");
			if (url == null)
				return;
			if (mediaKey == null || adListener == null)
				return;

			Uri.Builder builder = AdPlatform.getInstance().buildCommonParams(this.context);
			builder.appendQueryParameter("key", mediaKey);
			builder.appendQueryParameter("type", String.valueOf(type));
			builder.appendQueryParameter("prod", String.valueOf(prod));
			if (!params.isNull("dsp"))
				builder.appendQueryParameter("dsp", params.getString("dsp"));
			// isHouseAd is optional here; an absent or null value adds no house flag.
			if (!params.isNull("isHouseAd") && params.getBoolean("isHouseAd"))
				builder.appendQueryParameter("house", "Y");

			String requestUrl = url + "?" + builder.build().getEncodedQuery();
			String key = AdPlatform.md5(requestUrl);
			ExAdCacheHandler handler = new ExAdCacheHandler(this, params, prod, key);

			// skip the request while a previous result for the same request is still valid
			boolean cached = false;
			if (loadStates.containsKey(key))
			{
				CacheEntry entry = loadStates.get(key);
				Date now = new Date();
				// A persistent entry is removed whichever way its age compares, so it never blocks
				// the request.
				if (entry.persistent)
				{
					if (entry.timestamp.getTime() < now.getTime() - 1000 * entry.persistentTtl)
						loadStates.remove(key);
					else
						loadStates.remove(key);
				} else if (entry.errorCode == 300)
				{
					// A network error blocks for the back-off interval of its step. Once that
					// passes, the entry is kept rather than removed, so updateState can read its
					// step and advance it.
					if (entry.timestamp.getTime() >= now.getTime() - 1000 * AdConstants.NETWORK_INTERVAL[entry.retryStep])
					{
						cached = true;
						requestAllowed = false;
						if (adListener != null)
							adListener.onError(entry.errorCode);
					}
				} else if (entry.timestamp.getTime() < now.getTime() - 1000 * entry.ttl)
				{
					// An expired ordinary entry is dropped and the request goes out.
					loadStates.remove(key);
				} else
				{
					// Example: stored 10 s ago with ttl 30, the timestamp is not older than now -
					// 30000 ms, so the listener gets the stored code and nothing is sent.
					cached = true;
					requestAllowed = false;
					if (adListener != null)
						adListener.onError(entry.errorCode);
				}
			}
			if (cached)
				return;

			requestAllowed = true;
			new HttpRequestTask(handler).execute(url, builder, HttpRequestTask.RequestMethod.POST);
		} catch (Exception e)
		{
			// The listener is read again because the first read may be what threw.
			try
			{
				AdListener adListener = (AdListener) params.get("adListener");
				if (adListener != null)
					adListener.onError(100);
			} catch (Exception e1)
			{
			}
			LogUtil.getInstance().logError(getClass(), "[send] e:" + e.toString() + ", msg:" + e.getMessage());
		}
	}

	/**
	 * Records the latest answer for key. A positive fallback, the server's interval in seconds,
	 * becomes the ttl; otherwise CacheEntry's own ttl applies.
	 */
	void updateState(String key, int code, int fallback)
	{
		try
		{
			// Re-creates the table if release nulled it, so a reply arriving afterwards is still
			// recorded.
			if (loadStates == null)
				loadStates = new Hashtable<String, CacheEntry>();

			CacheEntry last = null;
			CacheEntry current = new CacheEntry();
			current.persistent = false;
			current.errorCode = code;
			current.data = null;
			current.timestamp = new Date();

			if (fallback > 0)
				current.ttl = fallback;

			// on repeated network errors, step to the next retry interval
			if (code == 300 && (last = loadStates.get(key)) != null)
			{
				// Steps cycle with wrap-around: with three intervals, successive network errors
				// give 0, 1, 2, 0.
				if (last.retryStep < AdConstants.NETWORK_INTERVAL.length - 1)
					current.retryStep = last.retryStep + 1;
				else
					current.retryStep = 0;
			}
			loadStates.put(key, current);
		} catch (Exception e)
		{
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	/**
	 * Returns the markup unchanged when convert is true. Otherwise Jsoup wraps it in a full
	 * document, and its head gets only the charset and no-cache meta tags it lacks. A viewport is
	 * added for prod 1 or 2, plus a style that removes margins and scrollbars.
	 */
	public final String buildHtml(String adm, boolean convert, int prod)
	{
		if (convert)
			return adm;

		Document doc = Jsoup.parse(adm, "");

		String metaTags = "";

		Elements elements = doc.head().select("meta[http-equiv=Content-Type]");
		Elements charsetElements = doc.head().select("meta[charset]");
		if (elements.isEmpty() && charsetElements.isEmpty())
		{
			metaTags += "<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />";
		}

		elements = doc.head().select("meta[http-equiv=Cache-Control]");
		if (elements.isEmpty())
		{
			metaTags += "<meta http-equiv='Cache-Control' content='no-cache, no-store, must-revalidate'>";
		}

		elements = doc.head().select("meta[http-equiv=Pragma]");
		if (elements.isEmpty())
		{
			metaTags += "<meta http-equiv='Pragma' content='no-cache'>";
		}

		elements = doc.head().select("meta[http-equiv=Expires]");
		if (elements.isEmpty())
		{
			metaTags += "<meta http-equiv='Expires' content='-1'>";
		}
		
		if(prod == 1)
		{
			 metaTags += "<meta name='viewport' content='width=device-width, initial-scale=1'>";
		}
		else if(prod == 2)
		{
			metaTags += "<meta name='viewport' content='width=device-width, initial-scale=1'>";
			// The script zooms the body to fit the window width: a 640-pixel-wide page in a
			// 320-pixel window gets zoom 0.5.
			metaTags += "<script>"
						+"function customScaleThisScreen() { "
							+"var contentWidth = document.body.scrollWidth, windowWidth = window.innerWidth, newScale = windowWidth / contentWidth; "
							+"document.body.style.zoom = newScale; } "
							+"window.onload=customScaleThisScreen;</script>";
		}
		metaTags += "<style> *,body{margin:0;padding:0;} body{text-align:center;overflow-x:hidden; overflow-y:hidden;} </style>";
		doc.head().append(metaTags);

		LogUtil.getInstance().logInfo(getClass(), "html:"+doc.outerHtml());
		return doc.outerHtml();
	}
}
