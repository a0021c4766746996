package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.dlg.AdlibDialogAd;
import com.rentanix.adlib.dlg.AdlibDialogAdListener;
import com.rentanix.adlib.dlg.DialogItem;
import com.rentanix.adlib.dlg.DialogManager;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.dynamic.DynamicAdLoader;
import com.rentanix.adlib.platform.interstitial.InterstitialActivityLoader;
import com.rentanix.adlib.platform.interstitial.InterstitialLoader;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialNative;
import com.rentanix.adlib.platform.nativeads.AdlibNativeAdListener;
import com.rentanix.adlib.platform.nativeads.AdlibNativeAdLoader;
import com.rentanix.adlib.platform.nativeads.AdlibNativeImageAdListener;
import com.rentanix.adlib.report.ImpressionReporter;
import com.rentanix.adlib.unity.AdlibUnityPlugin;
import com.rentanix.adlib.util.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad manager bound to one adlib key. It drives interstitial, dialog, native and dynamic ads from
 * the saved platform settings and from repeating timers.
 */
public class AdlibManager extends AdlibManagerCore {

	// Set once the platform settings have been received.
	private boolean active = false;
	private boolean paused = false;
	private boolean fullInterstitialRequested = false;
	private boolean versionSent = false;

	public AdlibManager(String adlibKey) {
		super();
		this.adlibKey = adlibKey;
	}

	public AdlibManager() {
		super();
	}

	public void setVersionCheckingListner(AdlibVersionCheckingListener listener) {
		versionListener = listener;
	}

	@Override
	public void setAdlibKey(String key) {
		if (key == null) {
			return;
		}
		// Ads reload only when the key actually changes. A null key is ignored.
		if (adlibKey == null || !adlibKey.equals(key)) {
			adlibKey = key;
			startAdsLoading(context);
		}
	}

	@Override
	protected final void startAdsLoading(Context naContext) {
		AdPlatform.getInstance().showStartDialog(naContext, this);
		AdPlatform.getInstance().checkConfig(naContext, adlibKey, this);
		AdPlatform.getInstance().showStartInters(naContext, this);

		// Timers restart on load only if an ad of that kind was shown within the recent-show
		// window. For example, 60 s gives a window of 60000 ms.
		long elapsedMillis = AdPlatform.getInstance().adConfig.getRecentShowSeconds() * 1000;
		boolean showInters = isInterstitialRecentlyShown(elapsedMillis);
		boolean showDialog = isDialogRecentlyShown(elapsedMillis);
		if (showInters) {
			startInterstitialTimer();
		}
		if (showDialog) {
			startDialogTimer();
		}
	}

	@Override
	public void onPause(Context naContext) {
		try {
			synchronized (this) {
				paused = true;
				pauseSubViews();

				// The end dialog and end interstitial appear only when the Activity is finishing,
				// not on an ordinary pause.
				if (naContext instanceof Activity) {
					if (((Activity) naContext).isFinishing()) {
						AdPlatform.getInstance().showEndDialog(naContext, this);
						AdPlatform.getInstance().showEndInters(naContext, this);
					}
				}

				removeKeepAliveSurface();
				stopDynamicView();
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(this.getClass(), e);
		}
	}

	@Override
	public void onResume(Context naContext) {
		try {
			if (active) {
				requestVersionCheck();
			}

			synchronized (this) {
				addKeepAliveSurface();
				paused = false;
				resumeSubViews();
				context = naContext;
				startConfigTimer();
				onContainerAttached();

				// Restarts dynamic views only when they were requested before and their timer was
				// stopped by onPause, with the same 10 s floor as requestDynamicView. onDestroy zeroes
				// the counts so this does not fire afterwards.
				if (popTimer == null && timerHandler != null
						&& bannerCount > 0 && interstitialCount > 0) {
					startDynamicViewTimer(bannerCount, interstitialCount,
							popCount < 10 ? 10 : popCount, timerHandler);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			try {
				cancelInterstitialTimer();
				cancelDialogTimer();
				stopDynamicView();
				destroyAdsContainer();
				stopConfigTimer();
			} catch (Exception e2) {
				LogUtil.getInstance().logDebugException(this.getClass(), e2);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(this.getClass(), e);
		}
	}

	@Override
	public void onResume(Context naContext, Handler naHandler) {
		try {
			synchronized (this) {
				addKeepAliveSurface();
				paused = false;
				callbackHandler = naHandler;
				resumeSubViews();
				context = naContext;
				startConfigTimer();
				onContainerAttached();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			try {
				cancelInterstitialTimer();
				cancelDialogTimer();
				stopDynamicView();
				destroyAdsContainer();
				stopConfigTimer();
			} catch (Exception e2) {
				LogUtil.getInstance().logDebugException(this.getClass(), e2);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(this.getClass(), e);
		}
	}

	@Override
	public void onDestroy(Context naContext) {
		try {
			synchronized (this) {
				cancelInterstitialTimer();
				cancelDialogTimer();
				stopDynamicView();

				// reset dynamic view settings
				bannerCount = 0;
				interstitialCount = 0;
				popCount = 0;
				timerHandler = null;

				destroyAdsContainer();
				stopConfigTimer();

				context = null;
				AdPlatform.getInstance().clearManager(this);

				if (nativeAd != null) {
					nativeAd.onDestroy();
					nativeAd = null;
				}
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(this.getClass(), e);
		}
	}

	/**
	 * Runs only when loadInterstitialPlatforms earlier found no chain, and retries it with the
	 * last requested mode.
	 */
	private void loadPendingInterstitial() {
		if (stopped) {
			stopped = false;
			loadInterstitialPlatforms();
			loadInterstitialChain(fullInterstitialRequested, visible);
		}
	}

	/**
	 * A missing or empty "isch" marks the chain stopped and keeps the old list. Malformed JSON
	 * leaves whatever keys were added before the error.
	 */
	private void loadInterstitialPlatforms() {
		String naChain = AdPlatform.getInstance().getPrefString(context,
				"isch", adlibKey);
		if (naChain == null || naChain.equals("")) {
			stopped = true;
			return;
		}

		platformKeys.clear();

		try {
			JSONArray naParam = new JSONArray(naChain);
			int count = naParam.length();
			for (int i = 0; i < count; i++) {
				String key = naParam.getString(i);
				platformKeys.add(key);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Reports the server version at most once per manager. versionSent is set before posting so
	 * repeated resumes do not queue it twice. popLoaded is set on the main thread after delivery.
	 */
	private void requestVersionCheck() {
		try {
			if (popLoaded) {
				return;
			}

			if (versionListener == null || context == null) {
				return;
			}

			String naChain = AdPlatform.getInstance().getPrefString(context,
					"sch", adlibKey);
			if (naChain == null) {
				return;
			}

			JSONObject naParam = new JSONObject(naChain);
			String version = naParam.getString("version");

			if (!versionSent && version != null && !version.equals("")) {
				versionSent = true;
				Handler naHandler = new Handler(Looper.getMainLooper());
				naHandler.post(new Runnable() {
					@Override
					public void run() {
						versionListener.gotCurrentVersion(version);
						popLoaded = true;
					}
				});
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected final void requestAds() {
		synchronized (this) {
			if (loaded) {
				return;
			}

			String naChain = AdPlatform.getInstance().getPrefString(context,
					"sch", adlibKey);
			if (naChain == null) {
				return;
			}

			JSONObject naParam = null;

			try {
				naParam = new JSONObject(naChain);
			} catch (JSONException e1) {
				return;
			}

			// With optimization "Y", this default platform ("7", 20 s) is inserted before every
			// configured entry. Two settings a and b give [7, a, 7, b].
			PlatformItem naConfig = new PlatformItem();

			naConfig.platformKey = "7";
			naConfig.delaySeconds = 20;

			int optimization = 0;
			try {
				if (naParam.getString("optimization").equals("Y")) {
					optimization = 1;
				} else {
					optimization = 0;
				}
			} catch (Exception e) {
			}

			try {
				JSONArray naList = naParam.getJSONArray("setting");
				if (naList != null) {
					// Counters are reset together with the list so polling restarts from the first
					// platform.
					platformIndex = 0;
					nextRequestTime = 0L;
					completedCount = 0;
					platforms.clear();

					for (int i = 0; i < naList.length(); i++) {
						if (optimization == 1) {
							platforms.add(naConfig);
						}
						JSONObject arData = naList.getJSONObject(i);
						PlatformItem pi = new PlatformItem();
						pi.platformKey = arData.get("aid").toString();
						// "sec" may arrive as a decimal. It is truncated, so "15.9" becomes 15.
						pi.delaySeconds = (int) Double.parseDouble(arData
								.get("sec").toString());
						platforms.add(pi);
					}
				}
			} catch (Exception e) {
				// Leaves loaded false so the next call parses the saved settings again.
				return;
			}

			loaded = true;
		}
	}

	@Override
	protected final void onContainerAttached() {
		// Only one polling thread is allowed, and it needs an attached container.
		if (adContainer == null || pollThread != null) {
			return;
		}

		// The next-request time is kept only while platform "7" or "711" is current. A null
		// activeKey falls into the catch and also resets it.
		try {
			if (!activeKey.equals("7")
					&& !activeKey.equals("711")) {
				nextRequestTime = 0L;
			}
		} catch (Exception e) {
			nextRequestTime = 0L;
		}

		pollThread = new PollingThread();
		pollThread.start();
	}

	/**
	 * Shows at most one dialog for the spot. It takes the first item whose target matches, whose
	 * show count is below maxCount, whose rate roll passes and which AdlibConfig allows. It
	 * returns true even when no context was available to launch it.
	 */
	public final boolean showDialog(Context context, String spot) {
		boolean processed = false;
		ArrayList<DialogItem> dialogItemList = DialogManager.getInstance().itemsBySpot.get(spot);

		if (dialogItemList == null) {
			return processed;
		}

		int size = dialogItemList.size();
		for (int i = 0; i < size; i++) {
			DialogItem dialogItem = dialogItemList.get(i);
			String dId = dialogItem.id;

			boolean isTarget = findOrCreateByClass(dialogItem.target);
			if (isTarget) {
				int count = DialogManager.getShowCount(context, dId);
				if (count < dialogItem.maxCount) {
					int rate = randomPercent();
					if (rate <= dialogItem.rate) {
						boolean isShow = AdlibConfig.getInstance().canShowDialog(dialogItem.id);
						if (isShow) {
							String showId = dialogItem.id;
							Context currentContext = this.context;
							if (currentContext != null) {
								DialogManager.getInstance();
								// count this display unless the counter is unavailable
								int showCount = DialogManager.getShowCount(currentContext, showId);
								// A count of -1 means the counter could not be read, so it is not
								// overwritten.
								if (showCount != -1) {
									showCount++;
									DialogManager.setShowCount(currentContext, showId, showCount);
								}

								Bundle bundle = new Bundle();
								bundle.putString("type", "dialog");
								bundle.putString("did", showId);
								bundle.putString("amc", AdlibManager.this.toString());

								Intent intent = new Intent(currentContext,
										AdlibDialogActivity.class);
								intent.putExtras(bundle);
								currentContext.startActivity(intent);
							}
							processed = true;
							break;
						}
					}
				}
			}
		}

		return processed;
	}

	/**
	 * Matches a dialog target against AdlibConfig.targetValue. "x" matches always. "<" and ">"
	 * read the number from the third character on, so "<=5" matches values up to 5 and ">=5"
	 * matches 5 and above. "=" reads from the second character, so "=3" matches only 3. An
	 * unparsable number becomes -1. Any other first character never matches.
	 */
	private static boolean findOrCreateByClass(String string) {
		boolean ret = false;
		String strPlus = string.substring(0, 1);
		if (strPlus.equals("x")) {
			ret = true;
		} else if (strPlus.equals("<")) {
			int n;
			try {
				n = Integer.parseInt(string.substring(2));
			} catch (Exception e) {
				n = -1;
			}
			if (AdlibConfig.getInstance().targetValue <= n) {
				ret = true;
			}
		} else if (strPlus.equals(">")) {
			int n;
			try {
				n = Integer.parseInt(string.substring(2));
			} catch (Exception e) {
				n = -1;
			}
			if (AdlibConfig.getInstance().targetValue >= n) {
				ret = true;
			}
		} else if (strPlus.equals("=")) {
			int n;
			try {
				n = Integer.parseInt(string.substring(1));
			} catch (Exception e) {
				n = -1;
			}
			if (AdlibConfig.getInstance().targetValue == n) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Uniform 1..100, so a rate of 30 passes about 30% of the time. A rate of 0 never passes and a
	 * rate of 100 always does.
	 */
	private static int randomPercent() {
		Random random = new Random();
		return random.nextInt(100) + 1;
	}

	public void loadFullInterstitialAd(Context context) {
		pendingCode = 0;
		fullInterstitialRequested = true;
		visible = false;
		loadInterstitialPlatforms();
		loadInterstitialChain(fullInterstitialRequested, visible);
	}

	public void loadFullInterstitialAd(Context context, Handler naHandler) {
		pendingCode = 0;
		secondaryHandler = naHandler;
		fullInterstitialRequested = true;
		visible = false;
		AdPlatform.getInstance().registerHandler(toString(), secondaryHandler);
		loadInterstitialPlatforms();
		loadInterstitialChain(fullInterstitialRequested, visible);
	}

	public void loadFullInterstitialAd(Context context, boolean naVisible) {
		pendingCode = 0;
		fullInterstitialRequested = true;
		visible = naVisible;
		loadInterstitialPlatforms();
		loadInterstitialChain(fullInterstitialRequested, visible);
	}

	public void loadFullInterstitialAd(Context context, boolean naVisible,
			Handler naHandler) {
		pendingCode = 0;
		secondaryHandler = naHandler;
		fullInterstitialRequested = true;
		visible = naVisible;
		AdPlatform.getInstance().registerHandler(toString(), secondaryHandler);
		loadInterstitialPlatforms();
		loadInterstitialChain(fullInterstitialRequested, visible);
	}

	private Method findOrCreateByKey(String pk, Class<?>... cArg) {
		String className = AdlibConfig.getInstance().getPlatformClass(pk);
		try {
			Class<?> mClass = Class.forName(className);

			try {
				Method method = mClass.getMethod("loadInterstitial", cArg);
				return method;
			} catch (NoSuchMethodException e) {
				LogUtil.getInstance().logDebugException(this.getClass(), e);
			}
		} catch (ClassNotFoundException e) {
			LogUtil.getInstance().logDebugException(this.getClass(), e);
		}

		return null;
	}

	protected final void loadInterstitialChain(boolean full, boolean naVisible) {
		int index;
		String key;
		Method method;

		// Walks platformKeys from pendingCode. Example: keys ["7","3"], a default rate of 30 and a
		// roll of 55 skip "7" and dispatch "3", leaving pendingCode at 2. The loop ends when the
		// list is empty or every key has been passed.
		while (true) {
			int count = platformKeys.size();
			if (count <= 0) {
				return;
			}
			index = pendingCode;
			if (index >= count) {
				return;
			}
			stopped = false;
			key = platformKeys.get(index);
			method = null;
			// Any key other than "7" and "711" is resolved by reflection. If no class or method is
			// found, method stays null and the invoke below fails inside the catch, which reports -1
			// so the chain moves on.
			if (!key.equals("7")) {
				if (!key.equals("711")) {
					method = findOrCreateByKey(key, Context.class, Handler.class, String.class);
				}
				break;
			}
			int rand = randomPercent();
			if (rand <= AdPlatform.getInstance().adConfig.getDefaultRate()) {
				break;
			}
			index++;
			pendingCode = index;
		}

		final boolean tFull = full;
		final boolean tVisible = naVisible;

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String naParam = (String) msg.obj;

				Message nm = null;
				switch (msg.what) {
				case 1:
					if (secondaryHandler != null) {
						nm = Message.obtain(secondaryHandler, 1, naParam);
						secondaryHandler.sendMessage(nm);
					}
					break;
				case -1:
					LogUtil.getInstance().logInfo(this.getClass(),
							"DID_ERROR : " + naParam);
					if (secondaryHandler != null) {
						nm = Message.obtain(secondaryHandler, -1, naParam);
						secondaryHandler.sendMessage(nm);
						// Once pendingCode has passed the last key, no platform is left. The
						// caller gets 8526 and its handler is released.
						if (pendingCode >= platformKeys.size()) {
							secondaryHandler.sendEmptyMessage(8526);
							secondaryHandler = null;
						}
					}
					// A failure moves on to the next platform in the chain, because pendingCode
					// was already advanced after the previous dispatch.
					loadInterstitialChain(tFull, tVisible);
					break;
				case 8527:
					if (secondaryHandler != null) {
						nm = Message.obtain(secondaryHandler, 8527, naParam);
						secondaryHandler.sendMessage(nm);
						// 8527 ends the chain for the caller. Later results are not forwarded
						// because the handler is dropped.
						secondaryHandler = null;
					}
					break;
				}
			}
		};

		if (context == null) {
			return;
		}

		try {
			if (key.equals("7")) {
				InterstitialActivityLoader e = new InterstitialActivityLoader(
						context, this, false);
				e.query(handler, full, naVisible);
			} else if (key.equals("711")) {
				InterstitialActivityLoader e = new InterstitialActivityLoader(
						context, this, true);
				e.query(handler, full, naVisible);
			} else {
				Object[] oArg = new Object[3];
				oArg[0] = context;
				oArg[1] = handler;
				oArg[2] = getAdlibKey();
				method.invoke(this, oArg);
			}
		} catch (IllegalArgumentException e) {
			handler.sendEmptyMessage(-1);
		} catch (Exception e) {
			handler.sendEmptyMessage(-1);
		}
		// Advanced after the dispatch so the error callback's recursion starts at the next key.
		index++;
		pendingCode = index;
	}

	public void requestInterstitial() {
		startInterstitialTimer();
	}

	@Deprecated
	public void requestInterstitial(Handler naHandler) {
		startInterstitialTimer();
	}

	private void cancelInterstitialTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		refreshTask = null;
	}

	private void cancelDialogTimer() {
		if (interstitialTimer != null) {
			interstitialTimer.cancel();
			interstitialTimer.purge();
			interstitialTimer = null;
		}
		interstitialTask = null;
	}

	/**
	 * An ad is usable for 600000 ms (10 minutes) after its adDate. A missing adDate reads as 0 and
	 * is therefore always expired. An expired ad is dropped here.
	 */
	public boolean isLoadedInterstitial() {
		if (context == null) {
			return false;
		}

		if (!AdPlatform.getInstance().isNetworkConnected(context)) {
			return false;
		}

		if (cachedAd == null) {
			return false;
		}

		long now = new Date().getTime();
		long adDate = 0;
		try {
			adDate = cachedAd.getLong("adDate");
		} catch (Exception e) {
		}

		// expired 10 minutes
		if (now - adDate > 600000L) {
			cachedAd = null;
			return false;
		}

		return true;
	}

	public boolean showInterstitial() {
		return showInterstitial("");
	}

	public void showInterstitial(Handler aHandler) {
		primaryHandler = aHandler;
		AdPlatform.getInstance().registerHandler(
				this.toString() + "_preload", primaryHandler);

		boolean processed = showInterstitial();
		if (!processed) {
			if (primaryHandler != null) {
				primaryHandler.sendEmptyMessage(-1);
			}
		}
	}

	/**
	 * The show date is saved before any check, so even a failed attempt counts as a recent show
	 * for isInterstitialRecentlyShown.
	 */
	public boolean showInterstitial(String key) {
		AdPlatform.getInstance().savePrefLong(context, "showInterstitial_date",
				getAdlibKey(), new Date().getTime());

		boolean isShow = true;
		if (key != null) {
			// Only the "@start" and "@exit" positions are gated by the platform's show control.
			if (key.equals("@start") || key.equals("@exit")) {
				isShow = AdPlatform.getInstance().isControlShow(this);
			}
		}

		if (!isShow) {
			return false;
		}

		// When nothing is ready, preloading restarts, except at "@exit", where no later show is
		// expected. A null key also restarts it.
		if (!isLoadedInterstitial()) {
			if (cachedAd == null) {
				if (key == null) {
					startInterstitialTimer();
				} else if (!key.equals("@exit")) {
					startInterstitialTimer();
				}
			}
			return false;
		}

		final Context context = this.context;

		int adMode = 0;
		Object adData = null;
		try {
			adMode = cachedAd.getInt("adMode");
			if (adMode == 31 || adMode == 11) {
				adData = cachedAd.getJSONObject("adData").toString();
			} else if (adMode == 21) {
				adData = cachedAd.getString("adData");
			}
		} catch (Exception e) {
		}

		try {
			if (primaryHandler != null) {
				Message nm = Message.obtain(primaryHandler, 1, "ADLIBr");
				primaryHandler.sendMessage(nm);
			}

			// Only an Activity context can show the ad. Any other context returns false and keeps
			// the cached ad.
			if (context instanceof Activity) {
				// reset
				cachedAd = null;

				if (key != null && !key.equals("@exit")) {
					startInterstitialTimer();
				}

				Bundle bundle = new Bundle();
				bundle.putString("type", "interstitial");
				bundle.putBoolean("isFull", true);
				bundle.putString("position", key);
				bundle.putString("amc", this.toString());
				bundle.putBoolean("preload", true);
				bundle.putString("mediaKey", getAdlibKey());
				bundle.putInt("adMode", adMode);
				bundle.putString("data", (String) adData);

				final Intent intent = new Intent(context,
						AdlibDialogActivity.class);
				intent.putExtras(bundle);

				// Under Unity the launch is delayed by 100 ms and uses the manager's current
				// context at that moment.
				if (AdlibUnityPlugin.instance().isUnityPlayer()) {
					Handler naHandler = new Handler();
					naHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							((Activity) AdlibManager.this.context).startActivity(intent);
						}
					}, 100);
				} else {
					((Activity) context).startActivity(intent);
				}

				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	public void showAdDialog(String mediaKey, String title, String name) {
		showAdDialog(mediaKey, title, name, null, null);
	}

	/**
	 * size, when given, holds width, height, x, y and margin in that order. A shorter array is
	 * ignored from the missing element on.
	 */
	public void showAdDialog(String mediaKey, String title, String name,
			int[] size, final AdlibDialogAdListener listener) {
		AdPlatform.getInstance().savePrefLong(context, "showAdDialog_date",
				getAdlibKey(), new Date().getTime());

		try {
			if (dialogAd == null) {
				dialogAd = new AdlibDialogAd(context);
			}
			dialogAd.message = mediaKey;
			dialogAd.confirmText = title;
			dialogAd.cancelText = name;

			Configuration conf = context.getResources().getConfiguration();

			// Only portrait uses the preloaded dialog data. The data is consumed either way here,
			// and anything older than 10 minutes is replaced by an empty ad.
			if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
				int adMode = 0;
				Object adData = null;
				long adDate = 0;
				try {
					adMode = extraConfig.getInt("adMode");
					adData = extraConfig.get("adData");
					adDate = extraConfig.getLong("adDate");
				} catch (Exception e) {
				}
				extraConfig = null;

				long now = new Date().getTime();
				if (now - adDate > 600000L) {
					dialogAd.showAd(0, null, null);
				} else {
					dialogAd.showAd(adMode, adData, getAdlibKey());
				}

				// The dialog timer restarts one second later to preload the next dialog ad.
				Handler naHandler = new Handler();
				naHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startDialogTimer();
					}
				}, 1000L);
			} else {
				dialogAd.showAd(0, null, null);
			}

			try {
				if (size != null) {
					dialogAd.width = size[0];
					dialogAd.height = size[1];
					dialogAd.x = size[2];
					dialogAd.y = size[3];
					dialogAd.margin = size[4];
				}
			} catch (Exception e) {
			}

			dialogAd.listener = listener;

			dialogAd.show();
		} catch (Exception e) {
		}
	}

	/**
	 * The first call seeds the show date, which makes isDialogRecentlyShown true for the continue
	 * window.
	 */
	public boolean isAvailableAdDialog() {
		long timestamp = AdPlatform.getInstance().getPrefLong(context,
				"showAdDialog_date", getAdlibKey());
		if (timestamp <= 0) {
			AdPlatform.getInstance().savePrefLong(context,
					"showAdDialog_date", getAdlibKey(), new Date().getTime());
		}

		if (extraConfig != null) {
			return true;
		}
		return false;
	}

	/**
	 * The settings are saved only if "setting" parses as a JSON array. Even when parsing fails,
	 * the manager below is still marked active and ready to request.
	 */
	@Override
	public final void onPlatformChanged(String naChain) {
		try {
			JSONObject naConfig = null;
			naConfig = new JSONObject(naChain);

			// The receive time is stored together with the settings.
			naConfig.put("now", new Date().getTime());

			String naTemp = naConfig.toString();

			try {
				String repUrl = naConfig.getString("medi_url");
				ImpressionReporter.getInstance(context);
				ImpressionReporter.setAppKey(repUrl);
			} catch (Exception e) {
				ImpressionReporter.getInstance(context);
				ImpressionReporter.setAppKey((String) null);
			}

			// validate the platform list before saving the settings.
			new JSONArray(naConfig.getString("setting"));
			AdPlatform.getInstance().savePrefString(context, "sch", adlibKey,
					naTemp);

			try {
				String naChain2 = naConfig.getString("isetting");
				AdPlatform.getInstance().savePrefString(context, "isch",
						adlibKey, naChain2);
			} catch (Exception e) {
			}

			// load display settings
			try {
				String ds = naConfig.getString("inters");
				DialogManager.getInstance().parseDisplaySettings(ds);
			} catch (Exception e) {
				DialogManager.getInstance().parseDisplaySettings("");
			}

			try {
				String settings = naConfig.getString("dlg");
				// When the campaign string matches the saved one, the cached dialog items are
				// reloaded instead of fetching the campaign again. An empty saved campaign always
				// counts as changed.
				if (!settings.equals("")) {
					AdlibConfig.getInstance().dialogUrl = naConfig.getString("dlg_url");

					boolean changed = true;
					String campaign = AdPlatform.getInstance().getPrefString(
							context, "campaign", adlibKey);
					if (!campaign.equals("")) {
						changed = !(settings.equals(campaign));
					}

					if (changed) {
						AdlibConfig.getInstance().updateDialogCampaign(adlibKey, settings);
					} else {
						// reuse the dialog items
						DialogManager.getInstance().loadDialogItems(context, adlibKey, false);
					}
				}
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}

		// ready to request ad.
		loaded = false;
		active = true;

		requestVersionCheck();

		// start ad loading
		loadPendingInterstitial();
	}

	/** Native Ad API **/

	public void loadNativeAd(AdlibNativeAdListener listener) {
		loadNativeAd(1, AdlibConfig.ContentType.ALL, 10, listener);
	}

	public void loadNativeAd(int size, AdlibConfig.ContentType type, long timeout,
			AdlibNativeAdListener listener) {
		// A size of 0 or less is rejected with error 200. Sizes above 10 are capped at 10.
		if (size <= 0) {
			if (listener != null) {
				listener.onError(200);
			}
			return;
		}

		// One loader is shared by all native requests until onDestroy releases it.
		if (nativeAd == null) {
			nativeAd = new AdlibNativeAdLoader(context, this);
		}

		if (size > 10) {
			nativeAd.query(type, 10, timeout,
					listener);
		} else {
			nativeAd.query(type, size, timeout, listener);
		}
	}

	public void loadNativeAd(long timeout, AdlibNativeImageAdListener listener) {
		if (nativeAd == null) {
			nativeAd = new AdlibNativeAdLoader(context, this);
		}
		nativeAd.queryImage(timeout, listener);
	}

	/** End Native Ad API **/

	/** Interstitial Ad API **/

	private void startDialogTimer() {
		cancelDialogTimer();

		if (interstitialTimer == null) {
			interstitialTimestamp = new Date().getTime();

			interstitialTask = new TimerTask() {
				@Override
				public void run() {
					if (context == null) {
						return;
					}

					// The Timer thread has no Looper, so the work is posted to the main thread,
					// where the Handlers and loaders are created.
					Handler naHandler = new Handler(Looper.getMainLooper());
					naHandler.post(new Runnable() {
						@Override
						public void run() {
							long elapsedMillis = 0;
							long tInterval = 0;
							boolean isContinued = false;
							elapsedMillis = AdPlatform.getInstance().adConfig
									.getContinueSeconds() * 1000;

							tInterval = AdlibManager.this.interstitialTimestamp
									+ elapsedMillis;
							long now = new Date().getTime();

							// Preloading continues for continueSeconds after the timer starts, and
							// after that only while a dialog was shown within that same window.
							if (now < tInterval) {
								isContinued = true;
							} else {
								isContinued = isDialogRecentlyShown(elapsedMillis);
							}

							LogUtil.getInstance()
									.logInfo(
											this.getClass(),
											"[mIntersDlgTask] isPauseInterstitial : "
													+ paused
													+ ", isContinued : "
													+ isContinued);

							if (!paused && isContinued) {
								if (extraConfig != null) {
									long adDate = 0;
									try {
										adDate = extraConfig
												.getLong("adDate");
									} catch (Exception e) {
									}

									// expired 10 minutes
									if (new Date().getTime() - adDate > 600000) {
										extraConfig = null;
									} else {
										return;
									}
								}

								Handler naHandler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										JSONObject naParam = null;

										switch (msg.what) {
										case 1:
											naParam = (JSONObject) msg.obj;
											extraConfig = naParam;
											break;
										case -1:
											extraConfig = null;
											break;
										default:
											break;
										}
									}
								};

								Context context = AdlibManager.this.context;
								if (context != null) {
									InterstitialLoader e = new InterstitialLoader(
											context, AdlibManager.this,
											true);
									e.query(naHandler);
								}
							}
						}
					});
				}
			};

			interstitialTimer = new Timer();

			timeoutSeconds = AdPlatform.getInstance().adConfig.getRefreshSeconds();
			// The first run is immediate and then repeats every refreshSeconds. Timer rejects a
			// period of zero or less.
			interstitialTimer.schedule(interstitialTask, 0, timeoutSeconds
					* 1000);
		}
	}

	private boolean isDialogRecentlyShown(long elapsedMillis) {
		try {
			long now = new Date().getTime();
			long dialogTimestamp = AdPlatform.getInstance().getPrefLong(
					context, "showAdDialog_date", getAdlibKey());
			if (dialogTimestamp > 0 && now - dialogTimestamp < elapsedMillis) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Interstitial preloading follows the same rules as the dialog timer but uses the refreshTimer
	 * fields and fills cachedAd.
	 */
	private void startInterstitialTimer() {
		cancelInterstitialTimer();

		if (refreshTimer == null) {
			refreshTimestamp = new Date().getTime();

			refreshTask = new TimerTask() {
				@Override
				public void run() {
					if (context == null) {
						return;
					}

					Handler naHandler = new Handler(Looper.getMainLooper());
					naHandler.post(new Runnable() {
						@Override
						public void run() {
							long elapsedMillis = 0;
							long tInterval = 0;
							boolean isContinued = false;
							elapsedMillis = AdPlatform.getInstance().adConfig
									.getContinueSeconds() * 1000;

							tInterval = AdlibManager.this.refreshTimestamp
									+ elapsedMillis;
							long now = new Date().getTime();

							if (now < tInterval) {
								isContinued = true;
							} else {
								isContinued = isInterstitialRecentlyShown(elapsedMillis);
							}

							LogUtil.getInstance()
									.logInfo(
											this.getClass(),
											"[mIntersTask] isPauseInterstitial : "
													+ paused
													+ ", isContinued : "
													+ isContinued);

							if (!paused && isContinued) {
								if (cachedAd != null) {
									long adDate = 0;
									try {
										adDate = cachedAd.getLong("adDate");
									} catch (Exception e) {
									}

									// expired 10 minutes
									if (new Date().getTime() - adDate <= 600000) {
										return;
									} else {
										cachedAd = null;
									}
								}

								Handler naHandler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										switch (msg.what) {
										case 1:
											JSONObject naParam = (JSONObject) msg.obj;
											cachedAd = naParam;
											break;
										default:
											break;
										}
									}
								};

								Context context = AdlibManager.this.context;
								if (context != null) {
									InterstitialLoader e = new InterstitialLoader(
											context, AdlibManager.this, false);
									e.query(naHandler);
								}
							}
						}
					});
				}
			};

			refreshTimer = new Timer();

			timeoutSeconds = AdPlatform.getInstance().adConfig.getRefreshSeconds();
			// The first run is immediate and then repeats every refreshSeconds, so 30 gives a
			// 30000 ms period.
			refreshTimer.schedule(refreshTask, 0, timeoutSeconds * 1000);
		}
	}

	private boolean isInterstitialRecentlyShown(long elapsedMillis) {
		try {
			long now = new Date().getTime();
			long interstitialTimestamp = AdPlatform.getInstance().getPrefLong(
					context, "showInterstitial_date", getAdlibKey());
			if (interstitialTimestamp > 0
					&& now - interstitialTimestamp < elapsedMillis) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Builds a view for adMode 11 (native) or 21 (exchange) and reports it as message 1. Any other
	 * mode, or a failed load, reaches naHandler as -1.
	 */
	public void requestInterstitialView(final Handler naHandler) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject naParam = null;
				Object adData = null;
				boolean isSocket = false;
				int adMode = 0;

				switch (msg.what) {
				case 1:
					AdlibInterstitialView ad = null;

					naParam = (JSONObject) msg.obj;
					try {
						adMode = naParam.getInt("adMode");
						if (adMode == 31 || adMode == 11) {
							adData = naParam.getJSONObject("adData");
						} else if (adMode == 21) {
							adData = naParam.getString("adData");
						}

						switch (adMode) {
						case 11:
							ad = new AdlibAdInterstitialNative(context, getAdlibKey());
							ad.setLayoutMode(false, false);
							break;
						case 21:
							ad = new AdlibAdInterstitialExchange(context, getAdlibKey());
							ad.setLayoutMode(false, true);
							break;
						default:
							break;
						}

						if (ad.loadAd(adData)) {
							ad.showAd();
							isSocket = true;
						}
					} catch (Exception e) {
						LogUtil.getInstance().logDebugException(this.getClass(), e);
						isSocket = false;
					}

					if (isSocket) {
						Message nm = Message.obtain(naHandler, 1, ad);
						naHandler.sendMessage(nm);
					} else {
						Message nm = Message.obtain(naHandler, -1);
						naHandler.sendMessage(nm);
					}
					break;
				case -1:
					Message nm = Message.obtain(naHandler, -1);
					naHandler.sendMessage(nm);
					break;
				}
			}
		};

		if (context == null) {
			return;
		}

		InterstitialLoader e = new InterstitialLoader(context, this, true);
		e.query(handler);
	}

	public void requestInterstitialView(boolean full, final Handler naHandler) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject naParam = null;
				Object adData = null;
				boolean isSocket = false;
				int adMode = 0;

				switch (msg.what) {
				case 1:
					AdlibInterstitialView ad = null;

					naParam = (JSONObject) msg.obj;
					try {
						adMode = naParam.getInt("adMode");
						if (adMode == 31 || adMode == 11) {
							adData = naParam.getJSONObject("adData");
						} else if (adMode == 21) {
							adData = naParam.getString("adData");
						}

						switch (adMode) {
						case 11:
							ad = new AdlibAdInterstitialNative(context, getAdlibKey());
							ad.setLayoutMode(false, false);
							break;
						case 21:
							ad = new AdlibAdInterstitialExchange(context, getAdlibKey());
							ad.setLayoutMode(false, true);
							break;
						default:
							break;
						}

						if (ad.loadAd(adData)) {
							ad.showAd();
							isSocket = true;
						}
					} catch (Exception e) {
						LogUtil.getInstance().logDebugException(this.getClass(), e);
						isSocket = false;
					}

					if (isSocket) {
						Message nm = Message.obtain(naHandler, 1, ad);
						naHandler.sendMessage(nm);
					} else {
						Message nm = Message.obtain(naHandler, -1);
						naHandler.sendMessage(nm);
					}
					break;
				case -1:
					Message nm = Message.obtain(naHandler, -1);
					naHandler.sendMessage(nm);
					break;
				}
			}
		};

		if (context == null) {
			return;
		}

		InterstitialLoader e = new InterstitialLoader(context, this);
		e.query(handler);
	}

	/** End Interstitial Ad API **/

	/** Dynamic View API **/

	public void stopDynamicView() {
		if (popTimer != null) {
			popTimer.cancel();
			popTimer.purge();
			popTimer = null;
		}
		popTask = null;
	}

	private void startDynamicViewTimer(final int baCount, final int ieCount,
			int paCount, final Handler naHandler) {
		// The timestamp is set before the old timer is stopped and a new one starts at once.
		popTimestamp = new Date().getTime();

		stopDynamicView();

		popTask = new TimerTask() {
			@Override
			public void run() {
				if (context == null) {
					return;
				}

				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						requestDynamicViewOnce(baCount, ieCount, naHandler);
					}
				});
			}
		};

		popTimer = new Timer();
		popTimer.schedule(popTask, 0, paCount * 1000);
	}

	public void requestDynamicView(int baCount, int ieCount, int paCount,
			Handler naHandler) {
		if (context == null) {
			return;
		}

		bannerCount = baCount;
		interstitialCount = ieCount;
		popCount = paCount;
		timerHandler = naHandler;

		// The repeat interval has a floor of 10 seconds, so a request of 5 runs every 10 seconds.
		// The counts are kept so onResume can restart the timer.
		if (paCount < 10) {
			startDynamicViewTimer(baCount, ieCount, 10, naHandler);
		} else {
			startDynamicViewTimer(baCount, ieCount, paCount, naHandler);
		}
	}

	public final void requestDynamicViewOnce(int baCount, int ieCount,
			Handler naHandler) {
		if (context == null) {
			return;
		}

		DynamicAdLoader l = new DynamicAdLoader(context, this, baCount, ieCount);
		l.handler = naHandler;
		l.queryAd();
	}

	/** End Dynamic View API **/

	/** Timed Interstitial API **/

	public void loadFullInterstitialAd(Context context, int naTimeout) {
		pendingCode = 0;
		fullInterstitialRequested = true;
		visible = false;
		loadInterstitialPlatforms();
		loadTimedInterstitialChain(fullInterstitialRequested, naTimeout,
				visible);
	}

	public void loadFullInterstitialAd(Context context, int naTimeout,
			Handler naHandler) {
		pendingCode = 0;
		secondaryHandler = naHandler;
		fullInterstitialRequested = true;
		visible = false;
		AdPlatform.getInstance().registerHandler(toString(), secondaryHandler);
		loadInterstitialPlatforms();
		loadTimedInterstitialChain(fullInterstitialRequested, naTimeout,
				visible);
	}

	public void loadFullInterstitialAd(Context context, int naTimeout,
			boolean naVisible) {
		pendingCode = 0;
		fullInterstitialRequested = true;
		visible = naVisible;
		loadInterstitialPlatforms();
		loadTimedInterstitialChain(fullInterstitialRequested, naTimeout,
				visible);
	}

	public void loadFullInterstitialAd(Context context, int naTimeout,
			boolean msgId, Handler naHandler) {
		pendingCode = 0;
		secondaryHandler = naHandler;
		fullInterstitialRequested = true;
		visible = msgId;
		AdPlatform.getInstance().registerHandler(toString(), secondaryHandler);
		loadInterstitialPlatforms();
		loadTimedInterstitialChain(fullInterstitialRequested, naTimeout,
				visible);
	}

	protected final void loadTimedInterstitialChain(boolean full, int naTimeout,
			boolean naVisible) {
		int index;
		String key;
		Method method;

		// Same platform walk as loadInterstitialChain. Platforms "7" and "711" run only when
		// randomPercent() is at or below the default rate; otherwise they are skipped and
		// pendingCode moves on.
		while (true) {
			int count = platformKeys.size();
			if (count <= 0) {
				return;
			}
			index = pendingCode;
			if (index >= count) {
				return;
			}
			stopped = false;
			key = platformKeys.get(index);
			method = null;
			if (!key.equals("7")) {
				if (!key.equals("711")) {
					method = findOrCreateByKey(key, Context.class, AdlibManagerCore.class, Long.class, Handler.class, String.class);
				}
				break;
			}
			int rand = randomPercent();
			if (rand <= AdPlatform.getInstance().adConfig.getDefaultRate()) {
				break;
			}
			index++;
			pendingCode = index;
		}

		final boolean tFull = full;
		final boolean tVisible = naVisible;
		final int tTime = naTimeout;

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String naParam = (String) msg.obj;

				Message nm = null;
				switch (msg.what) {
				case 1:
					if (secondaryHandler != null) {
						nm = Message.obtain(secondaryHandler, 1, naParam);
						secondaryHandler.sendMessage(nm);
					}
					break;
				case -1:
					LogUtil.getInstance().logInfo(this.getClass(),
							"DID_ERROR : " + naParam);
					if (secondaryHandler != null) {
						nm = Message.obtain(secondaryHandler, -1, naParam);
						secondaryHandler.sendMessage(nm);
						if (pendingCode >= platformKeys.size()) {
							secondaryHandler.sendEmptyMessage(8526);
							secondaryHandler = null;
						}
					}
					loadTimedInterstitialChain(tFull, tTime, tVisible);
					break;
				case 8527:
					if (secondaryHandler != null) {
						nm = Message.obtain(secondaryHandler, 8527, naParam);
						secondaryHandler.sendMessage(nm);
						secondaryHandler = null;
					}
					break;
				}
			}
		};

		if (context == null) {
			return;
		}

		try {
			// Timeout is given in seconds and converted to milliseconds for the loaders, so 30
			// becomes 30000.
			long tInterval = naTimeout * 1000;
			if (key.equals("7")) {
				InterstitialActivityLoader e = new InterstitialActivityLoader(
						context, this, tInterval, false);
				e.query(handler, full, naVisible);
			} else if (key.equals("711")) {
				InterstitialActivityLoader e = new InterstitialActivityLoader(
						context, this, tInterval, true);
				e.query(handler, full, naVisible);
			} else {
				// Timed platform entry points take five arguments: the context, this manager, the
				// timeout in ms as a Long, the handler and the key.
				Object[] oArg = new Object[5];
				oArg[0] = context;
				oArg[1] = this;
				oArg[2] = new Long(tInterval);
				oArg[3] = handler;
				oArg[4] = getAdlibKey();
				method.invoke(this, oArg);
			}
		} catch (IllegalArgumentException e) {
			handler.sendEmptyMessage(-1);
		} catch (Exception e) {
			handler.sendEmptyMessage(-1);
		}
		// Advance even if dispatch threw, so the next -1 continues with the following platform
		// instead of retrying this one.
		index++;
		pendingCode = index;
	}

	/** End Timed Interstitial API **/

	public interface AdlibVersionCheckingListener {
		public void gotCurrentVersion(String currentVersion);
	}
}
