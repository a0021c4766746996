/*
 * A process-wide singleton holding the applied server config, preferences, the handler registry,
 * and helpers for network state, request parameters, landing pages, images, views, sizes and
 * download counters. checkConfig and requestConfigIfNeeded both lead to fetchConfig. It POSTs the
 * common parameters and the key to gatewayUrl. On the main thread it passes the reply to
 * applyConfig, which replaces adConfig, the source orders and the static AdConstants modes and
 * marks the key as configured. Only then is the manager handed the JSON text. AdlibDialogActivity
 * finds its handler in the registry under a manager's toString, plus "_preload" for a preloaded
 * ad. The image helpers call the Universal Image Loader singleton, which must have been
 * initialized first.
 */
package com.rentanix.adlib.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.DeviceIdentifier;
import com.rentanix.adlib.auil.core.listener.ImageLoadingListener;
import com.rentanix.adlib.dlg.DialogManager;
import com.rentanix.adlib.dravibex.DravibexManager;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide state of the SDK: the server config, preferences, the handler registry, device and
 * network helpers, landing pages and the image helpers over the image loader.
 */
public final class AdPlatform {

	private static final String PREFS_NAME = "adlib_platform";
	/**
	 * 3,600,000 ms, one hour. A stored config time younger than this counts as fresh.
	 */
	public static final long CONFIG_MAX_AGE = 3600000L;

	private static AdPlatform instance = null;

	/**
	 * applyConfig replaces this object as a whole, so one config serves the whole process and the
	 * last key applied wins.
	 */
	public AdConfig adConfig = new AdConfig();
	/** The keys whose config was fetched and applied in this process. */
	private final Hashtable<String, Boolean> configuredKeys = new Hashtable<String, Boolean>();
	/**
	 * clearManager resets this only when it still points at the manager being cleared.
	 */
	public AdlibManagerCore manager = null;
	public boolean initialized = false;
	public boolean featuresStarted = false;
	public boolean gaidGathering = true;
	public String gatewayUrl = AdConstants.CONFIG_URL;
	public String udid = null;
	public String gaid = null;
	public String userAgent = null;
	public String networkOperator = null;
	public String phoneNumber = null;
	/**
	 * Keyed by download URL. setCounterOrder creates entries under the instance lock, and the
	 * getters read without it.
	 */
	public Map<String, Counter> counters = new Hashtable<String, Counter>();

	/**
	 * These orders are used until a config supplies "banner_order" or "inters_order". The
	 * interstitial codes 11, 21 and 31 are the adMode values AdlibDialogActivity builds.
	 */
	private ArrayList<String> bannerOrder = new ArrayList<String>();
	private ArrayList<String> intersOrder = new ArrayList<String>();
	private final Hashtable<String, Handler> handlers = new Hashtable<String, Handler>();
	/**
	 * Keys with a fetch in flight that was started without a handler, so repeated plain
	 * checkConfig calls send a single request.
	 */
	private final Hashtable<String, Boolean> configRequests = new Hashtable<String, Boolean>();

	/** Download attempts per URL; order is the state: 1 running, 2 failed, 3 completed. */
	public class Counter {
		public int count = 0;
		public int order = 0;
	}

	public static synchronized AdPlatform getInstance() {
		if (instance == null) instance = new AdPlatform();
		return instance;
	}

	private AdPlatform() {
		bannerOrder.add("10");
		bannerOrder.add("20");
		bannerOrder.add("30");
		intersOrder.add("11");
		intersOrder.add("21");
		intersOrder.add("31");
	}

	public static String md5(String s) {
		return DeviceIdentifier.md5(s);
	}

	public static String getStoragePath(Context context) {
		return context.getFilesDir().getPath() + "/adlib";
	}

	public String getDravibexDir(Context context) {
		return context.getFilesDir().getPath() + "/resource/tridcontents";
	}

	// ---------------------------------------------------------------- preferences

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getPrefString(Context context, String name) {
		return prefs(context).getString(name, "");
	}

	public String getPrefString(Context context, String name, String adlibKey) {
		// The key is joined with an underscore, so "config_data_utime" for "EXAMPLE-KEY" is stored
		// as "config_data_utime_EXAMPLE-KEY". A missing entry reads as "".
		return prefs(context).getString(name + "_" + adlibKey, "");
	}

	public void putPrefString(Context context, String name, String value) {
		// commit writes synchronously, so a read right after sees the value.
		prefs(context).edit().putString(name, value).commit();
	}

	public void savePrefString(Context context, String name, String adlibKey, String value) {
		putPrefString(context, name + "_" + adlibKey, value);
	}

	public long getPrefLong(Context context, String name) {
		return prefs(context).getLong(name, 0L);
	}

	public long getPrefLong(Context context, String name, String adlibKey) {
		return getPrefLong(context, name + "_" + adlibKey);
	}

	public void savePrefLong(Context context, String name, long value) {
		prefs(context).edit().putLong(name, value).commit();
	}

	public void savePrefLong(Context context, String name, String adlibKey, long value) {
		savePrefLong(context, name + "_" + adlibKey, value);
	}

	// ---------------------------------------------------------------- config

	/**
	 * Fetches the config for the key from the gateway, applies it and hands the JSON text to the
	 * manager on the main thread.
	 */
	public void checkConfig(final Context context, final String adlibKey, final AdlibManagerCore mgr) {
		fetchConfig(context, adlibKey, mgr, null);
	}

	/**
	 * Reports 2 to the handler while the key's config is fresh (under an hour old). Otherwise the
	 * config is fetched: 3 when it has just arrived (ask again), 1 when the fetch failed.
	 */
	public void requestConfigIfNeeded(Context context, String adlibKey, AdlibManagerCore mgr, Handler h) {
		// The key must have been applied in this process and have a time saved less than an hour
		// ago. Saved at 10:00 and asked at 10:30, the age is 1,800,000 ms and 2 is sent. After a
		// restart the key is not in configuredKeys, so a fetch runs even when the saved time is
		// recent.
		long saved = getPrefLong(context, "config_data_utime", adlibKey);
		if (isConfigInitialized(context, adlibKey) && new Date().getTime() - saved < CONFIG_MAX_AGE) {
			if (h != null) h.sendEmptyMessage(2);
			return;
		}
		fetchConfig(context, adlibKey, mgr, h);
	}

	private void fetchConfig(final Context context, final String adlibKey, final AdlibManagerCore mgr, final Handler h) {
		// With no context or key, the handler gets 1 at once and nothing is sent.
		if (context == null || adlibKey == null) {
			if (h != null) h.sendEmptyMessage(1);
			return;
		}
		// Only fetches without a handler are de-duplicated. A call with a handler always sends its
		// own request, so its caller always gets an answer.
		if (h == null) {
			if (configRequests.containsKey(adlibKey)) return;
			configRequests.put(adlibKey, true);
		}
		Handler resultHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Code 0 is skipped without clearing the in-flight entry. Any later code ends the
				// request.
				if (msg.what == 0) return;
				if (h == null) configRequests.remove(adlibKey);
				// Success needs both code 2 and a body that applyConfig accepts. Everything else
				// is logged and reported as 1.
				if (msg.what == 2 && applyConfig(context, adlibKey, (String) msg.obj)) {
					if (mgr != null) mgr.onPlatformChanged((String) msg.obj);
					if (h != null) h.sendEmptyMessage(3);
				} else {
					LogUtil.getInstance().logError(AdPlatform.class, "config failed : " + msg.obj);
					if (h != null) h.sendEmptyMessage(1);
				}
			}
		};
		Uri.Builder params = buildCommonParams(context);
		params.appendQueryParameter("key", adlibKey);
		new HttpRequestTask(resultHandler).execute(gatewayUrl, params, HttpRequestTask.RequestMethod.POST);
	}

	/** Fills adConfig and the source orders from the config text; false when it is not JSON. */
	boolean applyConfig(Context context, String adlibKey, String body) {
		try {
			// Only this parse can throw before shared state changes. The fields below are read
			// with opt getters, so a missing field takes its default.
			JSONObject json = new JSONObject(body);
			AdConfig c = new AdConfig();
			c.appKey = adlibKey;
			c.baseJson = json;
			c.nativeAdUrl = json.optString("native_url", null);
			c.demoNativeAdUrl = json.optString("native_demo_url", null);
			c.exchangeAdUrl = json.optString("exchange_url", null);
			c.demoExchangeAdUrl = json.optString("exchange_demo_url", null);
			c.dravibexAdUrl = json.optString("dravibex_url", null);
			c.demoDravibexAdUrl = json.optString("dravibex_demo_url", null);
			c.dynamicAdUrl = json.optString("dynamic_url", null);
			c.demoDynamicAdUrl = json.optString("dynamic_demo_url", null);
			c.engineUrl = json.optString("engine_url", null);
			c.engineLength = json.optInt("engine_length", 0);
			// "threed" sets both width and height, so the 3D ad area is square.
			c.adWidth = json.optInt("threed", 0);
			c.adHeight = c.adWidth;
			c.wifiOnly = json.optBoolean("wifi_only", false);
			// These fallbacks are the defaults of the fresh AdConfig, not the values of the config
			// being replaced.
			c.refreshSeconds = json.optInt("refresh_sec", c.refreshSeconds);
			c.continueSeconds = json.optInt("continue_sec", c.continueSeconds);
			c.recentShowSeconds = json.optInt("recent_show_sec", c.recentShowSeconds);
			c.defaultRate = json.optInt("default_rate", c.defaultRate);
			c.virtualAdInterval = json.optInt("virtual_interval_min", 0);
			c.bannerRefreshSeconds = json.optInt("banner_refresh_sec", 0);
			c.lastUpdateTime = new Date().getTime();
			ArrayList<String> banner = toList(json.optJSONArray("banner_order"));
			// A missing array keeps the current order. An empty array gives an empty order.
			if (banner != null) bannerOrder = banner;
			ArrayList<String> inters = toList(json.optJSONArray("inters_order"));
			if (inters != null) intersOrder = inters;
			// These modes are static and global, and a field missing from this config resets its
			// mode to LIVE_MODE.
			AdConstants.SDK_NATIVE_AD_MODE = json.optInt("mode_native", AdConstants.LIVE_MODE);
			AdConstants.SDK_EXCHANGE_AD_MODE = json.optInt("mode_exchange", AdConstants.LIVE_MODE);
			AdConstants.SDK_DRAVIBEX_AD_MODE = json.optInt("mode_dravibex", AdConstants.LIVE_MODE);
			adConfig = c;
			configuredKeys.put(adlibKey, true);
			// The time is saved only after the key is marked configured, which is what
			// requestConfigIfNeeded checks.
			savePrefLong(context, "config_data_utime", adlibKey, c.lastUpdateTime);
			DravibexManager.getInstance().checkEngine(context);
			return true;
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			return false;
		}
	}

	private static ArrayList<String> toList(JSONArray array) {
		if (array == null) return null;
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			// optString turns non-string entries into text, and a missing or null entry becomes
			// "".
			list.add(array.optString(i));
		}
		return list;
	}

	public boolean isConfigInitialized(Context context, String adlibKey) {
		// Only keys applied in this process count, and the context is not consulted.
		return configuredKeys.containsKey(adlibKey);
	}

	/** A copy: callers change the list they get. */
	public ArrayList<String> getIntersOrder() {
		return new ArrayList<String>(intersOrder);
	}

	public ArrayList<String> getBannerOrder() {
		return new ArrayList<String>(bannerOrder);
	}

	// ---------------------------------------------------------------- managers and handlers

	public void registerHandler(String key, Handler h) {
		if (key == null) return;
		// Passing a null handler unregisters the key instead of storing null.
		if (h == null) handlers.remove(key);
		else handlers.put(key, h);
	}

	public Handler getHandler(String key) {
		return key == null ? null : handlers.get(key);
	}

	public void clearManager(AdlibManagerCore mgr) {
		if (manager == mgr) manager = null;
		// Both the plain and the "_preload" entries are removed, which are the two keys
		// AdlibDialogActivity looks up.
		handlers.remove(mgr.toString());
		handlers.remove(mgr.toString() + "_preload");
	}

	/** Shows the "@start" campaign dialog, from the campaign an earlier run saved. */
	public void showStartDialog(Context context, AdlibManager mgr) {
		try {
			// The campaign items saved by an earlier fetch are loaded before the "@start" dialog
			// is asked for, and any exception is only logged.
			DialogManager.getInstance().loadDialogItems(context, mgr.getAdlibKey(), false);
			mgr.showDialog(context, "@start");
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	public void showEndDialog(Context context, AdlibManager mgr) {
		try {
			mgr.showDialog(context, "@exit");
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	public void showStartInters(Context context, AdlibManager mgr) {
		try {
			mgr.showInterstitial("@start");
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	public void showEndInters(Context context, AdlibManager mgr) {
		try {
			mgr.showInterstitial("@exit");
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	/** Whether a start or exit interstitial may show now, by the config's display settings. */
	public boolean isControlShow(AdlibManager mgr) {
		// Both the manager argument and the context are unused. The answer is the "inters" display
		// flag held by DialogManager.
		return DialogManager.getInstance().interstitialShown;
	}

	// ---------------------------------------------------------------- network and requests

	public boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// No active network, or any exception such as a missing service, counts as not
			// connected.
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isWifiConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			return false;
		}
	}

	/** A fresh builder holding the parameters every request carries. */
	public Uri.Builder buildCommonParams(Context context) {
		// Each call starts a new builder, so the caller can append "key" and others without
		// touching a shared one. Unknown values go out as empty strings.
		Uri.Builder b = new Uri.Builder();
		b.appendQueryParameter("udid", udid == null ? "" : udid);
		b.appendQueryParameter("gaid", gaid == null ? "" : gaid);
		b.appendQueryParameter("sdk", AdConstants.ADLIB_SDK_VERSION);
		b.appendQueryParameter("os", String.valueOf(Build.VERSION.SDK_INT));
		b.appendQueryParameter("model", Build.MODEL == null ? "" : Build.MODEL);
		b.appendQueryParameter("pkg", context.getPackageName());
		b.appendQueryParameter("lang", Locale.getDefault().toString());
		b.appendQueryParameter("carrier", networkOperator == null ? "" : networkOperator);
		b.appendQueryParameter("phone", phoneNumber == null ? "" : phoneNumber);
		b.appendQueryParameter("ua", userAgent == null ? "" : userAgent);
		return b;
	}

	// ---------------------------------------------------------------- landing pages

	public String buildLandingUrl(Context context, String landingUrl, String adlibKey) {
		// The URL is returned as is, and the key does not change it.
		return landingUrl;
	}

	/** Opens the landing page in the browser; true when it was started. */
	public boolean openLandingUrl(Context context, String url, String mediaKey, int creative, int inventory, int source) {
		if (context == null || url == null || url.equals("")) return false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildLandingUrl(context, url, mediaKey)));
			// Starting an activity from a context that is not an activity needs
			// FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			return false;
		}
	}

	// ---------------------------------------------------------------- images

	public void loadImage(String uri, ImageView view) {
		ImageLoader.getInstance().displayImage(uri, view);
	}

	/**
	 * The loader's events are forwarded to the SDK's listener, and the view is dropped on failure
	 * and cancel. The listener must not be null.
	 */
	public void loadImageWithListener(String uri, ImageView view, final ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(uri, view, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
				listener.onLoadingFailed(imageUri, failReason);
			}

			@Override
			public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
				listener.onLoadingComplete(imageUri, v, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View v) {
				listener.onLoadingCancelled(imageUri);
			}
		});
	}

	/**
	 * Loads the image into the cache; the handler gets 1, -1 (failed) or -11 (cancelled). Each load
	 * is its own target, so loads of one URL at the same time do not cancel each other.
	 */
	public void loadImageWithCallback(String url, final Handler h, Context context) {
		ImageAware target = new NonViewAware(url, new ImageSize(0, 0), ViewScaleType.CROP) {
			@Override
			public int getId() {
				return System.identityHashCode(this);
			}
		};
		ImageLoader.getInstance().displayImage(url, target, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
				if (h != null) h.sendEmptyMessage(AdConstants.IMAGE_LOADING_FAILED);
			}

			@Override
			public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
				if (h != null) h.sendEmptyMessage(AdConstants.IMAGE_LOADING_SUCCESS);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View v) {
				if (h != null) h.sendEmptyMessage(AdConstants.IMAGE_LOADING_CANCELLED);
			}
		});
	}

	public void loadImageInto(String uri, ImageAware imageAware) {
		ImageLoader.getInstance().displayImage(uri, imageAware);
	}

	public boolean isImageCached(String url) {
		try {
			// findInCache returns the cached file or null. Any exception, such as the loader not
			// being set up, counts as not cached.
			return DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) != null;
		} catch (Exception e) {
			return false;
		}
	}

	public void cancelImage(ImageView view) {
		ImageLoader.getInstance().cancelDisplayTask(view);
	}

	/** Takes the view out of its parent and lets go of what it holds. */
	public void destroyView(View view) {
		if (view == null) return;
		try {
			// The view leaves its parent before a WebView is stopped and destroyed. An ImageView
			// just lets go of its drawable.
			if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
			if (view instanceof WebView) {
				((WebView) view).stopLoading();
				((WebView) view).destroy();
			} else if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(null);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	/** Removes every other child of the parent; false when the view is not one of them. */
	public boolean removeChildrenExcept(View keep, ViewGroup parent) {
		try {
			if (keep.getParent() != parent) return false;
			// Walking from the end keeps the indexes still to visit valid as children are removed.
			// With [a, keep, b], b goes at index 2 and then a at index 0.
			for (int i = parent.getChildCount() - 1; i >= 0; i--) {
				if (parent.getChildAt(i) != keep) parent.removeViewAt(i);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- dimensions

	public int dpToPx(Context context, int dp) {
		// The result is truncated, so 36 dp at density 2.0 gives 72 px and at 1.5 gives 54.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public int pxToDp(Context context, int px) {
		// Also truncated, so 75 px at density 2.0 gives 37 dp.
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

	public int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** A white block with 7-dp corners: style 0 rounds the top, style 1 the bottom. */
	public Drawable roundedBackground(Context context, int style) {
		float r = dpToPx(context, 7);
		// RoundRectShape takes x and y radius pairs for top-left, top-right, bottom-right and
		// bottom-left. Any style other than 0 rounds the bottom.
		float[] radii = style == 0 ? new float[] { r, r, r, r, 0, 0, 0, 0 } : new float[] { 0, 0, 0, 0, r, r, r, r };
		ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(radii, null, null));
		sd.getPaint().setColor(0xFFFFFFFF);
		return sd;
	}

	// ---------------------------------------------------------------- download counters

	public int getCounterValue(String url) {
		// An unknown URL reads as 0 for both count and order.
		Counter c = counters.get(url);
		return c == null ? 0 : c.count;
	}

	public int getCounterOrder(String url) {
		Counter c = counters.get(url);
		return c == null ? 0 : c.order;
	}

	/**
	 * A counter is created on first use. Only the order changes and count is left as it was.
	 */
	public synchronized void setCounterOrder(String url, int order) {
		Counter c = counters.get(url);
		if (c == null) {
			c = new Counter();
			counters.put(url, c);
		}
		c.order = order;
	}
}
