/*
 * Manages ads for one media key on Android. onPlatformChanged stores the server settings in
 * preferences under "sch" and "isch", requestAds turns "sch" into the rotating platforms list, and
 * loadInterstitialChain walks the "isch" keys one at a time, using pendingCode as its cursor and
 * relaying results to secondaryHandler. Timer loops preload an interstitial into cachedAd and a
 * dialog ad into cachedDialogAd, and another drives dynamic views. showInterstitial and
 * showAdDialog consume those caches. Timer ticks post their work to the main looper, while
 * onPause, onResume and onDestroy pause, restart or tear down the timers and polling thread under
 * the object lock, sharing inherited fields such as context, adlibKey, loaded and stopped.
 */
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

public class AdlibManager extends AdlibManagerCore {

	// Set once the platform settings have been received.
	private boolean active = false;
	/**
	 * True between onPause and the next onResume; the preload timer ticks skip their loads while
	 * it is set, though the timers themselves keep running.
	 */
	private boolean paused = false;
	/**
	 * Set by every loadFullInterstitialAd overload and never cleared here; loadPendingInterstitial
	 * passes it back to loadInterstitialChain when settings arrive after the request.
	 */
	private boolean fullInterstitialRequested = false;
	private boolean versionSent = false;

	/**
	 * Stores the key without starting any loading; setAdlibKey is the path that starts loading
	 * when the key changes.
	 */
	public AdlibManager(String adlibKey) {
		super();
		this.adlibKey = adlibKey;
	}

	public AdlibManager() {
		super();
	}

	/**
	 * The listener receives the server "version" string once, on the main thread, through
	 * requestVersionCheck after settings have been received.
	 */
	public void setVersionCheckingListner(AdlibVersionCheckingListener listener) {
		versionListener = listener;
	}

	/**
	 * A null key is ignored and an equal key does nothing, so loading restarts only when the key
	 * really changes.
	 */
	@Override
	public void setAdlibKey(String key) {
		if (key == null) {
			return;
		}
		if (adlibKey == null || !adlibKey.equals(key)) {
			adlibKey = key;
			startAdsLoading(context);
		}
	}

	/**
	 * Starts the platform's start dialog, config check and start interstitial, then restarts each
	 * preload timer only when its ad was shown within the recent-show window. For example, a
	 * recent-show setting of 600 seconds gives a 600000 ms window, so an interstitial shown five
	 * minutes ago starts the interstitial timer and one shown an hour ago does not.
	 */
	@Override
	protected final void startAdsLoading(Context context) {
		AdPlatform.getInstance().showStartDialog(context, this);
		AdPlatform.getInstance().checkConfig(context, adlibKey, this);
		AdPlatform.getInstance().showStartInters(context, this);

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

	/**
	 * Marks the manager paused so timer ticks skip loading, and shows the end dialog and end
	 * interstitial only when the activity is finishing. The dynamic timer is stopped but its
	 * width, height and interval are kept so onResume can restart it.
	 */
	@Override
	public void onPause(Context context) {
		try {
			synchronized (this) {
				paused = true;
				pauseSubViews();

				if (context instanceof Activity) {
					if (((Activity) context).isFinishing()) {
						AdPlatform.getInstance().showEndDialog(context, this);
						AdPlatform.getInstance().showEndInters(context, this);
					}
				}

				removeKeepAliveSurface();
				stopDynamicView();
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(this.getClass(), e);
		}
	}

	/**
	 * The version check runs first, so it sees the previous context; this.context is replaced
	 * later inside the lock. The rest re-attaches the keep-alive surface, resumes sub views,
	 * restarts the config timer and starts the polling thread when a container exists.
	 */
	@Override
	public void onResume(Context context) {
		try {
			if (active) {
				requestVersionCheck();
			}

			synchronized (this) {
				addKeepAliveSurface();
				paused = false;
				resumeSubViews();
				this.context = context;
				startConfigTimer();
				onContainerAttached();

				// Restarts dynamic views only when they were requested before and their timer was
				// stopped by onPause, with the same 10 s floor as requestDynamicView. onDestroy zeroes
				// the counts so this does not fire afterwards.
				if (dynamicTimer == null && timerHandler != null
						&& dynamicWidth > 0 && dynamicHeight > 0) {
					startDynamicViewTimer(dynamicWidth, dynamicHeight,
							dynamicInterval < 10 ? 10 : dynamicInterval, timerHandler);
				}
			}
		} catch (OutOfMemoryError e) {
			// On running out of memory every timer, the dynamic loop and the ad container are torn
			// down so the manager stops allocating; other exceptions are only logged.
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

	/**
	 * Same as onResume(Context) but also stores the handler as callbackHandler, and it neither
	 * runs the version check nor restarts the dynamic-view timer.
	 */
	@Override
	public void onResume(Context context, Handler handler) {
		try {
			synchronized (this) {
				addKeepAliveSurface();
				paused = false;
				callbackHandler = handler;
				resumeSubViews();
				this.context = context;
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

	/**
	 * Cancels all timers and the dynamic loop, drops the context and detaches from AdPlatform. The
	 * native loader is destroyed last and is recreated by loadNativeAd if that is called again.
	 */
	@Override
	public void onDestroy(Context context) {
		try {
			synchronized (this) {
				cancelInterstitialTimer();
				cancelDialogTimer();
				stopDynamicView();

				// reset dynamic view settings
				dynamicWidth = 0;
				dynamicHeight = 0;
				dynamicInterval = 0;
				timerHandler = null;

				destroyAdsContainer();
				stopConfigTimer();

				this.context = null;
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
	 * Replays a full-interstitial request that loadInterstitialPlatforms stopped because no "isch"
	 * settings were stored yet; onPlatformChanged calls it after saving them. pendingCode is not
	 * reset, so the chain resumes at the saved cursor.
	 */
	private void loadPendingInterstitial() {
		if (stopped) {
			stopped = false;
			loadInterstitialPlatforms();
			loadInterstitialChain(fullInterstitialRequested, visible);
		}
	}

	/**
	 * Reloads platformKeys from the "isch" preference, a JSON array of platform keys. A missing or
	 * empty value sets stopped and leaves the old list in place, which lets
	 * loadPendingInterstitial retry later; a malformed array clears the list and keeps only keys
	 * read before the error.
	 */
	private void loadInterstitialPlatforms() {
		String settingsJson = AdPlatform.getInstance().getPrefString(context,
				"isch", adlibKey);
		if (settingsJson == null || settingsJson.equals("")) {
			stopped = true;
			return;
		}

		platformKeys.clear();

		try {
			JSONArray keys = new JSONArray(settingsJson);
			int count = keys.length();
			for (int i = 0; i < count; i++) {
				String key = keys.getString(i);
				platformKeys.add(key);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Reports the server version at most once per manager. versionSent is set before posting so
	 * repeated resumes do not queue it twice. versionDelivered is set on the main thread after
	 * delivery.
	 */
	private void requestVersionCheck() {
		// A missing "version" field throws inside the try, so nothing is posted and the next
		// resume or settings update tries again.
		try {
			if (versionDelivered) {
				return;
			}

			if (versionListener == null || context == null) {
				return;
			}

			String settingsJson = AdPlatform.getInstance().getPrefString(context,
					"sch", adlibKey);
			if (settingsJson == null) {
				return;
			}

			JSONObject settings = new JSONObject(settingsJson);
			String version = settings.getString("version");

			if (!versionSent && version != null && !version.equals("")) {
				versionSent = true;
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						versionListener.gotCurrentVersion(version);
						versionDelivered = true;
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the platforms rotation once per settings update; loaded stays true until
	 * onPlatformChanged clears it. Any parse failure returns before loaded is set, so the next
	 * call rebuilds from scratch.
	 */
	@Override
	protected final void requestAds() {
		synchronized (this) {
			if (loaded) {
				return;
			}

			String settingsJson = AdPlatform.getInstance().getPrefString(context,
					"sch", adlibKey);
			if (settingsJson == null) {
				return;
			}

			JSONObject settings = null;

			try {
				settings = new JSONObject(settingsJson);
			} catch (JSONException e1) {
				return;
			}

			// The fallback platform "7" with a 20 second slot. With optimization "Y" this same
			// instance is inserted before every server entry, so entries A (30 s) and B (15 s)
			// become 7/20, A/30, 7/20, B/15.
			PlatformItem defaultItem = new PlatformItem();

			defaultItem.platformKey = "7";
			defaultItem.delaySeconds = 20;

			// A missing "optimization" field throws and leaves optimization at 0.
			int optimization = 0;
			try {
				if (settings.getString("optimization").equals("Y")) {
					optimization = 1;
				} else {
					optimization = 0;
				}
			} catch (Exception e) {
			}

			try {
				JSONArray settingList = settings.getJSONArray("setting");
				if (settingList != null) {
					// The cursor, next request time and completed count are reset together with
					// the list so rotation starts at the first entry.
					platformIndex = 0;
					nextRequestTime = 0L;
					completedCount = 0;
					platforms.clear();

					for (int i = 0; i < settingList.length(); i++) {
						if (optimization == 1) {
							platforms.add(defaultItem);
						}
						JSONObject entry = settingList.getJSONObject(i);
						PlatformItem item = new PlatformItem();
						item.platformKey = entry.get("aid").toString();
						// "sec" may be fractional and the cast truncates, so "15.9" becomes 15. A
						// missing "aid" or "sec" aborts the rebuild, leaving platforms partly
						// filled and loaded false.
						item.delaySeconds = (int) Double.parseDouble(entry
								.get("sec").toString());
						platforms.add(item);
					}
				}
			} catch (Exception e) {
				return;
			}

			loaded = true;
		}
	}

	/**
	 * Starts the polling thread once a container exists; a non-null pollThread makes repeated
	 * resumes return early.
	 */
	@Override
	protected final void onContainerAttached() {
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
	 * Picks the first dialog item for the spot that passes its target rule, its per-item show
	 * limit, a random roll against its rate and the AdlibConfig check, then counts the show and
	 * opens AdlibDialogActivity with that item's id. Returns false when the spot has no items or
	 * none qualifies; processed is set once an item qualifies, even if this.context is null and no
	 * activity starts.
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

			boolean isTarget = matchesTarget(dialogItem.target);
			if (isTarget) {
				// The limit check reads the count through the caller's context, while the
				// increment below uses this.context.
				int count = DialogManager.getShowCount(context, dId);
				if (count < dialogItem.maxCount) {
					// randomPercent gives 1 to 100, so a rate of 100 always passes and 0 never
					// does; a rate of 25 passes on rolls 1 through 25.
					int rate = randomPercent();
					if (rate <= dialogItem.rate) {
						boolean isShow = AdlibConfig.getInstance().canShowDialog(dialogItem.id);
						if (isShow) {
							String showId = dialogItem.id;
							Context currentContext = this.context;
							if (currentContext != null) {
								// count this display unless the counter is unavailable
								int showCount = DialogManager.getShowCount(currentContext, showId);
								if (showCount != -1) {
									showCount++;
									DialogManager.setShowCount(currentContext, showId, showCount);
								}

								Bundle bundle = new Bundle();
								bundle.putString("type", "dialog");
								bundle.putString("did", showId);
								// amc is this manager's toString(), the same string the
								// interstitial paths pass to AdPlatform.registerHandler.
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
	 * The first character picks the comparison against AdlibConfig targetValue: "x" matches
	 * everything, "<" and ">" parse the number after two characters, "=" after one, and any other
	 * character never matches. For example "<=10" matches a targetValue of 7 and "=3" matches only
	 * 3; an unparsable number becomes -1, and an empty target throws from substring.
	 */
	private static boolean matchesTarget(String target) {
		boolean ret = false;
		String operator = target.substring(0, 1);
		if (operator.equals("x")) {
			ret = true;
		} else if (operator.equals("<")) {
			int n;
			try {
				n = Integer.parseInt(target.substring(2));
			} catch (Exception e) {
				n = -1;
			}
			if (AdlibConfig.getInstance().targetValue <= n) {
				ret = true;
			}
		} else if (operator.equals(">")) {
			int n;
			try {
				n = Integer.parseInt(target.substring(2));
			} catch (Exception e) {
				n = -1;
			}
			if (AdlibConfig.getInstance().targetValue >= n) {
				ret = true;
			}
		} else if (operator.equals("=")) {
			int n;
			try {
				n = Integer.parseInt(target.substring(1));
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
	 * Returns 1 to 100 inclusive, building a new Random on each call.
	 */
	private static int randomPercent() {
		Random random = new Random();
		return random.nextInt(100) + 1;
	}

	/**
	 * Each full-interstitial overload restarts the chain at the first platform key, reloads the
	 * keys from "isch" and starts loadInterstitialChain; this one keeps no result handler and
	 * loads invisibly.
	 */
	public void loadFullInterstitialAd(Context context) {
		pendingCode = 0;
		fullInterstitialRequested = true;
		visible = false;
		loadInterstitialPlatforms();
		loadInterstitialChain(fullInterstitialRequested, visible);
	}

	/**
	 * Registers the handler with AdPlatform under this manager's toString(); the chain relays
	 * per-platform results to it, then INTERSTITIAL_FAILED or INTERSTITIAL_CLOSED, after which it
	 * is released.
	 */
	public void loadFullInterstitialAd(Context context, Handler handler) {
		pendingCode = 0;
		secondaryHandler = handler;
		fullInterstitialRequested = true;
		visible = false;
		AdPlatform.getInstance().registerHandler(toString(), secondaryHandler);
		loadInterstitialPlatforms();
		loadInterstitialChain(fullInterstitialRequested, visible);
	}

	/**
	 * Like the first overload but lets the caller choose visible, which is stored so
	 * loadPendingInterstitial can replay it.
	 */
	public void loadFullInterstitialAd(Context context, boolean visible) {
		pendingCode = 0;
		fullInterstitialRequested = true;
		this.visible = visible;
		loadInterstitialPlatforms();
		loadInterstitialChain(fullInterstitialRequested, visible);
	}

	public void loadFullInterstitialAd(Context context, boolean visible,
			Handler handler) {
		pendingCode = 0;
		secondaryHandler = handler;
		fullInterstitialRequested = true;
		this.visible = visible;
		AdPlatform.getInstance().registerHandler(toString(), secondaryHandler);
		loadInterstitialPlatforms();
		loadInterstitialChain(fullInterstitialRequested, visible);
	}

	/**
	 * Resolves the platform class that AdlibConfig names for the key and looks up its public
	 * loadInterstitial method with exactly these parameter types; a missing class or method is
	 * logged and gives null.
	 */
	private Method findLoadInterstitialMethod(String platformKey, Class<?>... parameterTypes) {
		String className = AdlibConfig.getInstance().getPlatformClass(platformKey);
		try {
			Class<?> platformClass = Class.forName(className);

			try {
				Method method = platformClass.getMethod("loadInterstitial", parameterTypes);
				return method;
			} catch (NoSuchMethodException e) {
				LogUtil.getInstance().logDebugException(this.getClass(), e);
			}
		} catch (ClassNotFoundException e) {
			LogUtil.getInstance().logDebugException(this.getClass(), e);
		}

		return null;
	}

	/**
	 * Starts one platform at a time from pendingCode. A failure arrives as -1 on the local
	 * handler, which calls this method again to try the next key, so the chain ends at the first
	 * success, a close, or the end of the list.
	 */
	protected final void loadInterstitialChain(boolean full, boolean visible) {
		int index;
		String key;
		Method method;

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
					method = findLoadInterstitialMethod(key, Context.class, Handler.class, String.class);
				}
				break;
			}
			// Platform "7" is taken only when a roll of 1 to 100 is within the default rate and is
			// skipped otherwise; with a default rate of 30, rolls 1 to 30 pick it and 31 to 100
			// move the cursor on. "711" is always taken.
			int rand = randomPercent();
			if (rand <= AdPlatform.getInstance().adConfig.getDefaultRate()) {
				break;
			}
			index++;
			pendingCode = index;
		}

		// Created on the calling thread's looper, so messages sent below are handled after this
		// method returns, when pendingCode already points past the current key.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;

				Message nm = null;
				switch (msg.what) {
				case 1:
					if (secondaryHandler != null) {
						nm = Message.obtain(secondaryHandler, 1, result);
						secondaryHandler.sendMessage(nm);
					}
					break;
				case -1:
					LogUtil.getInstance().logInfo(this.getClass(),
							"DID_ERROR : " + result);
					if (secondaryHandler != null) {
						nm = Message.obtain(secondaryHandler, -1, result);
						secondaryHandler.sendMessage(nm);
						// After the last key has failed the caller also gets INTERSTITIAL_FAILED
						// and the handler is released; the call that follows then returns at once
						// because the cursor is past the end.
						if (pendingCode >= platformKeys.size()) {
							secondaryHandler.sendEmptyMessage(INTERSTITIAL_FAILED);
							secondaryHandler = null;
						}
					}
					loadInterstitialChain(full, visible);
					break;
				case INTERSTITIAL_CLOSED:
					if (secondaryHandler != null) {
						nm = Message.obtain(secondaryHandler, INTERSTITIAL_CLOSED, result);
						secondaryHandler.sendMessage(nm);
						secondaryHandler = null;
					}
					break;
				}
			}
		};

		// Without a context nothing is started and the cursor is not advanced, so the next call
		// retries the same key.
		if (context == null) {
			return;
		}

		try {
			if (key.equals("7")) {
				InterstitialActivityLoader loader = new InterstitialActivityLoader(
						context, this, false);
				loader.query(handler, full, visible);
			} else if (key.equals("711")) {
				InterstitialActivityLoader loader = new InterstitialActivityLoader(
						context, this, true);
				loader.query(handler, full, visible);
			} else {
				// Reflective platforms receive the context, this handler and the media key, and
				// report through that handler like the built-in loaders.
				Object[] args = new Object[3];
				args[0] = context;
				args[1] = handler;
				args[2] = getAdlibKey();
				method.invoke(this, args);
			}
		} catch (IllegalArgumentException e) {
			handler.sendEmptyMessage(-1);
		} catch (Exception e) {
			handler.sendEmptyMessage(-1);
		}
		// Advancing here, before any queued message is handled, is what makes the -1 branch
		// continue with the following key.
		index++;
		pendingCode = index;
	}

	/**
	 * Starts the interstitial preload timer, replacing any that is running.
	 */
	public void requestInterstitial() {
		startInterstitialTimer();
	}

	@Deprecated
	public void requestInterstitial(Handler handler) {
		startInterstitialTimer();
	}

	/**
	 * Stops the preload timer and drops the task so startInterstitialTimer builds a fresh one;
	 * with no timer running it only clears the task.
	 */
	private void cancelInterstitialTimer() {
		if (interstitialTimer != null) {
			interstitialTimer.cancel();
			interstitialTimer.purge();
			interstitialTimer = null;
		}
		interstitialTask = null;
	}

	private void cancelDialogTimer() {
		if (dialogTimer != null) {
			dialogTimer.cancel();
			dialogTimer.purge();
			dialogTimer = null;
		}
		dialogTask = null;
	}

	/**
	 * True only with a context, a network connection and a cached ad whose "adDate" is less than
	 * 600000 ms old. A missing adDate counts as 0, which is always expired, and an expired ad is
	 * discarded here.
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

	/**
	 * The handler is registered under toString() plus "_preload"; it gets 1 with "ADLIBr" when a
	 * show starts and -1 when nothing was shown.
	 */
	public void showInterstitial(Handler handler) {
		primaryHandler = handler;
		AdPlatform.getInstance().registerHandler(
				this.toString() + "_preload", primaryHandler);

		boolean processed = showInterstitial();
		if (!processed) {
			if (primaryHandler != null) {
				primaryHandler.sendEmptyMessage(-1);
			}
		}
	}

	public boolean showInterstitial(String key) {
		AdPlatform.getInstance().savePrefLong(context, "showInterstitial_date",
				getAdlibKey(), new Date().getTime());

		boolean isShow = true;
		if (key != null) {
			if (key.equals("@start") || key.equals("@exit")) {
				isShow = AdPlatform.getInstance().isControlShow(this);
			}
		}

		if (!isShow) {
			return false;
		}

		// Without a fresh ad the timer restarts to preload one, except for "@exit". When an ad is
		// cached but there is no network or context, cachedAd is kept and no restart happens.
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
		// Modes 31 and 11 carry an object that is serialized to text, mode 21 already carries
		// text; any other mode leaves the data null.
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

			// Only an Activity context starts the display activity; with any other context the
			// call returns false after the primary handler has already received 1.
			if (context instanceof Activity) {
				// reset
				cachedAd = null;

				// The cache is consumed before the activity starts; a null key does not restart
				// the timer here, although it does in the not-loaded path above.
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

				// Inside a Unity player the start is delayed by 100 ms and uses whatever
				// this.context holds when the delay ends.
				if (AdlibUnityPlugin.instance().isUnityPlayer()) {
					Handler delayHandler = new Handler();
					delayHandler.postDelayed(new Runnable() {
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

	/**
	 * Shows the dialog with the default size and no listener.
	 */
	public void showAdDialog(String message, String confirmText, String cancelText) {
		showAdDialog(message, confirmText, cancelText, null, null);
	}

	/**
	 * Records the show date that isDialogRecentlyShown reads. In portrait the cached dialog ad is
	 * consumed and shown if it is less than 600000 ms old, otherwise mode 0 with no data is shown,
	 * and the timer restarts after 1 s to preload the next one. Landscape always shows mode 0 and
	 * does not restart the timer.
	 */
	public void showAdDialog(String message, String confirmText, String cancelText,
			int[] size, final AdlibDialogAdListener listener) {
		AdPlatform.getInstance().savePrefLong(context, "showAdDialog_date",
				getAdlibKey(), new Date().getTime());

		try {
			if (dialogAd == null) {
				dialogAd = new AdlibDialogAd(context);
			}
			dialogAd.message = message;
			dialogAd.confirmText = confirmText;
			dialogAd.cancelText = cancelText;

			Configuration conf = context.getResources().getConfiguration();

			if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
				int adMode = 0;
				Object adData = null;
				long adDate = 0;
				try {
					adMode = cachedDialogAd.getInt("adMode");
					adData = cachedDialogAd.get("adData");
					adDate = cachedDialogAd.getLong("adDate");
				} catch (Exception e) {
				}
				cachedDialogAd = null;

				long now = new Date().getTime();
				if (now - adDate > 600000L) {
					dialogAd.showAd(0, null, null);
				} else {
					dialogAd.showAd(adMode, adData, getAdlibKey());
				}

				Handler delayHandler = new Handler();
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startDialogTimer();
					}
				}, 1000L);
			} else {
				dialogAd.showAd(0, null, null);
			}

			try {
				// size is read as width, height, x, y, margin; a shorter array throws after the
				// fields it covers are set, and the exception is ignored.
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
	 * Seeds the show date with the current time when none is stored, so the recent-show window
	 * starts counting; returns whether a dialog ad is cached without checking its age.
	 */
	public boolean isAvailableAdDialog() {
		long timestamp = AdPlatform.getInstance().getPrefLong(context,
				"showAdDialog_date", getAdlibKey());
		if (timestamp <= 0) {
			AdPlatform.getInstance().savePrefLong(context,
					"showAdDialog_date", getAdlibKey(), new Date().getTime());
		}

		if (cachedDialogAd != null) {
			return true;
		}
		return false;
	}

	/**
	 * Parses the server settings, stamps them with the local time under "now", and stores them
	 * under "sch" only after "setting" parses as an array; "isetting", "inters" and "dlg" are each
	 * handled on their own. Whatever fails, loaded is cleared and active set afterwards so the
	 * next requestAds rebuilds the rotation.
	 */
	@Override
	public final void onPlatformChanged(String settingsJson) {
		try {
			JSONObject config = new JSONObject(settingsJson);

			config.put("now", new Date().getTime());

			String configText = config.toString();

			try {
				String reportUrl = config.getString("medi_url");
				// The report URL comes from "medi_url"; without it the reporter is given null.
				ImpressionReporter.getInstance(context);
				ImpressionReporter.setReportUrl(reportUrl);
			} catch (Exception e) {
				ImpressionReporter.getInstance(context);
				ImpressionReporter.setReportUrl(null);
			}

			// validate the platform list before saving the settings.
			new JSONArray(config.getString("setting"));
			AdPlatform.getInstance().savePrefString(context, "sch", adlibKey,
					configText);

			try {
				String interstitialSettings = config.getString("isetting");
				AdPlatform.getInstance().savePrefString(context, "isch",
						adlibKey, interstitialSettings);
			} catch (Exception e) {
			}

			// load display settings
			try {
				String ds = config.getString("inters");
				DialogManager.getInstance().parseDisplaySettings(ds);
			} catch (Exception e) {
				// A missing "inters" field still resets the display settings, with an empty
				// string.
				DialogManager.getInstance().parseDisplaySettings("");
			}

			try {
				String settings = config.getString("dlg");
				if (!settings.equals("")) {
					AdlibConfig.getInstance().dialogUrl = config.getString("dlg_url");

					// The campaign is updated when no campaign is saved or the saved one differs
					// from "dlg"; an equal one reloads the saved dialog items instead.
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
		// Requests one ad of any content type with a timeout of 10 through the four-argument
		// overload.
		loadNativeAd(1, AdlibConfig.ContentType.ALL, 10, listener);
	}

	public void loadNativeAd(int size, AdlibConfig.ContentType type, long timeout,
			AdlibNativeAdListener listener) {
		// A non-positive size reports error 200 and loads nothing, and sizes above 10 are capped
		// at 10. The loader is created once and reused until onDestroy.
		if (size <= 0) {
			if (listener != null) {
				listener.onError(200);
			}
			return;
		}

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

	/**
	 * Shares the same lazily created loader as the list queries.
	 */
	public void loadNativeAd(long timeout, AdlibNativeImageAdListener listener) {
		if (nativeAd == null) {
			nativeAd = new AdlibNativeAdLoader(context, this);
		}
		nativeAd.queryImage(timeout, listener);
	}

	/** End Native Ad API **/

	/** Interstitial Ad API **/

	private void startDialogTimer() {
		// Cancelling first means the null check below always passes, so each call replaces the
		// running timer and resets dialogTimestamp.
		cancelDialogTimer();

		if (dialogTimer == null) {
			dialogTimestamp = new Date().getTime();

			dialogTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread; the work is posted to the main looper so the cache
					// and handlers are touched only there.
					if (context == null) {
						return;
					}

					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							long elapsedMillis = 0;
							long continueUntil = 0;
							boolean isContinued = false;
							elapsedMillis = AdPlatform.getInstance().adConfig
									.getContinueSeconds() * 1000;

							continueUntil = AdlibManager.this.dialogTimestamp
									+ elapsedMillis;
							long now = new Date().getTime();

							// Loading continues for continueSeconds after the timer started, then
							// only while a dialog was shown within that span. With 300 seconds,
							// ticks in the first five minutes always load, and later ones load
							// only if showAdDialog_date is less than five minutes old.
							if (now < continueUntil) {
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
								// A cached ad less than 600000 ms old makes the tick return
								// without loading; an older one is dropped and reloaded.
								if (cachedDialogAd != null) {
									long adDate = 0;
									try {
										adDate = cachedDialogAd
												.getLong("adDate");
									} catch (Exception e) {
									}

									// expired 10 minutes
									if (new Date().getTime() - adDate > 600000) {
										cachedDialogAd = null;
									} else {
										return;
									}
								}

								Handler resultHandler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										// Success fills the cache; -1 clears it.
										switch (msg.what) {
										case 1:
											cachedDialogAd = (JSONObject) msg.obj;
											break;
										case -1:
											cachedDialogAd = null;
											break;
										default:
											break;
										}
									}
								};

								Context context = AdlibManager.this.context;
								if (context != null) {
									InterstitialLoader loader = new InterstitialLoader(
											context, AdlibManager.this,
											true);
									loader.query(resultHandler);
								}
							}
						}
					});
				}
			};

			dialogTimer = new Timer();

			// The first run is immediate, then one runs every refreshSeconds. Timer.schedule
			// rejects a period that is not positive, so refreshSeconds must be at least 1.
			// timeoutSeconds is shared with the interstitial timer and holds whichever value was
			// written last.
			timeoutSeconds = AdPlatform.getInstance().adConfig.getRefreshSeconds();
			dialogTimer.schedule(dialogTask, 0, timeoutSeconds
					* 1000);
		}
	}

	/**
	 * True only when a dialog show date is stored and is less than elapsedMillis old; any failure
	 * reading it counts as false.
	 */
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
	 * Interstitial preloading follows the same rules as the dialog timer but uses the
	 * interstitialTimer fields and fills cachedAd.
	 */
	private void startInterstitialTimer() {
		// Each call restarts from scratch and resets interstitialTimestamp; showInterstitial calls
		// this after a show so the next ad starts loading at once.
		cancelInterstitialTimer();

		if (interstitialTimer == null) {
			interstitialTimestamp = new Date().getTime();

			interstitialTask = new TimerTask() {
				@Override
				public void run() {
					if (context == null) {
						return;
					}

					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							long elapsedMillis = 0;
							long continueUntil = 0;
							boolean isContinued = false;
							elapsedMillis = AdPlatform.getInstance().adConfig
									.getContinueSeconds() * 1000;

							continueUntil = AdlibManager.this.interstitialTimestamp
									+ elapsedMillis;
							long now = new Date().getTime();

							if (now < continueUntil) {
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
								// A fresh cached ad ends the tick; only a missing or expired one
								// triggers a new InterstitialLoader query, and a -1 result leaves
								// cachedAd null.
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

								Handler resultHandler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										switch (msg.what) {
										case 1:
											cachedAd = (JSONObject) msg.obj;
											break;
										default:
											break;
										}
									}
								};

								Context context = AdlibManager.this.context;
								if (context != null) {
									InterstitialLoader loader = new InterstitialLoader(
											context, AdlibManager.this, false);
									loader.query(resultHandler);
								}
							}
						}
					});
				}
			};

			interstitialTimer = new Timer();

			timeoutSeconds = AdPlatform.getInstance().adConfig.getRefreshSeconds();
			interstitialTimer.schedule(interstitialTask, 0, timeoutSeconds * 1000);
		}
	}

	/**
	 * Reads the date that showInterstitial writes on every attempt; zero or a missing value means
	 * never shown.
	 */
	private boolean isInterstitialRecentlyShown(long elapsedMillis) {
		try {
			long now = new Date().getTime();
			long shownAt = AdPlatform.getInstance().getPrefLong(
					context, "showInterstitial_date", getAdlibKey());
			if (shownAt > 0
					&& now - shownAt < elapsedMillis) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Builds a view for adMode 11 (native) or 21 (exchange) and reports it as message 1. Any other
	 * mode, or a failed load, reaches callerHandler as -1.
	 */
	public void requestInterstitialView(final Handler callerHandler) {
		// Mode 11 views use setLayoutMode(false, false) and mode 21 views setLayoutMode(false,
		// true). A view counts as shown only when loadAd accepts the data, and showAd runs before
		// the caller receives the view.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject result = null;
				Object adData = null;
				boolean adShown = false;
				int adMode = 0;

				switch (msg.what) {
				case 1:
					AdlibInterstitialView ad = null;

					result = (JSONObject) msg.obj;
					try {
						adMode = result.getInt("adMode");
						if (adMode == 31 || adMode == 11) {
							adData = result.getJSONObject("adData");
						} else if (adMode == 21) {
							adData = result.getString("adData");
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
							adShown = true;
						}
					} catch (Exception e) {
						LogUtil.getInstance().logDebugException(this.getClass(), e);
						adShown = false;
					}

					if (adShown) {
						Message nm = Message.obtain(callerHandler, 1, ad);
						callerHandler.sendMessage(nm);
					} else {
						Message nm = Message.obtain(callerHandler, -1);
						callerHandler.sendMessage(nm);
					}
					break;
				case -1:
					Message nm = Message.obtain(callerHandler, -1);
					callerHandler.sendMessage(nm);
					break;
				}
			}
		};

		// With no context the loader is never queried and the caller hears nothing.
		if (context == null) {
			return;
		}

		InterstitialLoader loader = new InterstitialLoader(context, this, true);
		loader.query(handler);
	}

	/**
	 * Decodes results the same way as the one-argument overload, but the loader is built with the
	 * two-argument constructor.
	 */
	public void requestInterstitialView(boolean full, final Handler callerHandler) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject result = null;
				Object adData = null;
				boolean adShown = false;
				int adMode = 0;

				switch (msg.what) {
				case 1:
					AdlibInterstitialView ad = null;

					result = (JSONObject) msg.obj;
					try {
						adMode = result.getInt("adMode");
						if (adMode == 31 || adMode == 11) {
							adData = result.getJSONObject("adData");
						} else if (adMode == 21) {
							adData = result.getString("adData");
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
							adShown = true;
						}
					} catch (Exception e) {
						LogUtil.getInstance().logDebugException(this.getClass(), e);
						adShown = false;
					}

					if (adShown) {
						Message nm = Message.obtain(callerHandler, 1, ad);
						callerHandler.sendMessage(nm);
					} else {
						Message nm = Message.obtain(callerHandler, -1);
						callerHandler.sendMessage(nm);
					}
					break;
				case -1:
					Message nm = Message.obtain(callerHandler, -1);
					callerHandler.sendMessage(nm);
					break;
				}
			}
		};

		if (context == null) {
			return;
		}

		InterstitialLoader loader = new InterstitialLoader(context, this);
		loader.query(handler);
	}

	/** End Interstitial Ad API **/

	/** Dynamic View API **/

	public void stopDynamicView() {
		// Cancels and purges the dynamic timer; the stored width, height and interval are left for
		// onResume to use.
		if (dynamicTimer != null) {
			dynamicTimer.cancel();
			dynamicTimer.purge();
			dynamicTimer = null;
		}
		dynamicTask = null;
	}

	/**
	 * Stops any earlier timer so only one loop runs, then ticks every interval seconds starting at
	 * once, each tick posting one requestDynamicViewOnce to the main looper.
	 */
	private void startDynamicViewTimer(final int width, final int height,
			int interval, final Handler callerHandler) {
		dynamicTimestamp = new Date().getTime();

		stopDynamicView();

		dynamicTask = new TimerTask() {
			@Override
			public void run() {
				if (context == null) {
					return;
				}

				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						requestDynamicViewOnce(width, height, callerHandler);
					}
				});
			}
		};

		dynamicTimer = new Timer();
		dynamicTimer.schedule(dynamicTask, 0, interval * 1000);
	}

	/**
	 * Stores the raw settings for onResume and applies a 10 second floor: an interval of 5 runs
	 * every 10 s and 30 every 30 s. Does nothing without a context.
	 */
	public void requestDynamicView(int width, int height, int interval,
			Handler handler) {
		if (context == null) {
			return;
		}

		dynamicWidth = width;
		dynamicHeight = height;
		dynamicInterval = interval;
		timerHandler = handler;

		if (interval < 10) {
			startDynamicViewTimer(width, height, 10, handler);
		} else {
			startDynamicViewTimer(width, height, interval, handler);
		}
	}

	/**
	 * Each call builds a new DynamicAdLoader that reports to the given handler.
	 */
	public final void requestDynamicViewOnce(int width, int height,
			Handler handler) {
		if (context == null) {
			return;
		}

		DynamicAdLoader l = new DynamicAdLoader(context, this, width, height);
		l.handler = handler;
		l.queryAd();
	}

	/** End Dynamic View API **/

	/** Timed Interstitial API **/

	public void loadFullInterstitialAd(Context context, int seconds) {
		// The timed variants mirror the untimed ones but pass seconds on to
		// loadTimedInterstitialChain as the loader timeout.
		pendingCode = 0;
		fullInterstitialRequested = true;
		visible = false;
		loadInterstitialPlatforms();
		loadTimedInterstitialChain(fullInterstitialRequested, seconds,
				visible);
	}

	public void loadFullInterstitialAd(Context context, int seconds,
			Handler handler) {
		pendingCode = 0;
		secondaryHandler = handler;
		fullInterstitialRequested = true;
		visible = false;
		AdPlatform.getInstance().registerHandler(toString(), secondaryHandler);
		loadInterstitialPlatforms();
		loadTimedInterstitialChain(fullInterstitialRequested, seconds,
				visible);
	}

	public void loadFullInterstitialAd(Context context, int seconds,
			boolean visible) {
		pendingCode = 0;
		fullInterstitialRequested = true;
		this.visible = visible;
		loadInterstitialPlatforms();
		loadTimedInterstitialChain(fullInterstitialRequested, seconds,
				visible);
	}

	/**
	 * Combines the caller's visible choice with a registered result handler.
	 */
	public void loadFullInterstitialAd(Context context, int seconds,
			boolean visible, Handler handler) {
		pendingCode = 0;
		secondaryHandler = handler;
		fullInterstitialRequested = true;
		this.visible = visible;
		AdPlatform.getInstance().registerHandler(toString(), secondaryHandler);
		loadInterstitialPlatforms();
		loadTimedInterstitialChain(fullInterstitialRequested, seconds,
				visible);
	}

	/**
	 * Follows the same cursor walk and retry rules as loadInterstitialChain, adding a timeout in
	 * milliseconds; 5 seconds gives 5000, handed to the loader constructors and to reflective
	 * platforms.
	 */
	protected final void loadTimedInterstitialChain(boolean full, int seconds,
			boolean visible) {
		int index;
		String key;
		Method method;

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
					// Reflective platforms need loadInterstitial(Context, AdlibManagerCore, Long,
					// Handler, String); a class with only the three-argument form resolves to null
					// and fails as -1.
					method = findLoadInterstitialMethod(key, Context.class, AdlibManagerCore.class, Long.class, Handler.class, String.class);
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

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;

				Message nm = null;
				switch (msg.what) {
				case 1:
					if (secondaryHandler != null) {
						nm = Message.obtain(secondaryHandler, 1, result);
						secondaryHandler.sendMessage(nm);
					}
					break;
				case -1:
					LogUtil.getInstance().logInfo(this.getClass(),
							"DID_ERROR : " + result);
					if (secondaryHandler != null) {
						nm = Message.obtain(secondaryHandler, -1, result);
						secondaryHandler.sendMessage(nm);
						if (pendingCode >= platformKeys.size()) {
							secondaryHandler.sendEmptyMessage(INTERSTITIAL_FAILED);
							secondaryHandler = null;
						}
					}
					loadTimedInterstitialChain(full, seconds, visible);
					break;
				case INTERSTITIAL_CLOSED:
					if (secondaryHandler != null) {
						nm = Message.obtain(secondaryHandler, INTERSTITIAL_CLOSED, result);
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
			long timeoutMillis = seconds * 1000;
			if (key.equals("7")) {
				InterstitialActivityLoader loader = new InterstitialActivityLoader(
						context, this, timeoutMillis, false);
				loader.query(handler, full, visible);
			} else if (key.equals("711")) {
				InterstitialActivityLoader loader = new InterstitialActivityLoader(
						context, this, timeoutMillis, true);
				loader.query(handler, full, visible);
			} else {
				// Arguments follow the order of the signature looked up above, with the timeout
				// boxed as Long.
				Object[] args = new Object[5];
				args[0] = context;
				args[1] = this;
				args[2] = new Long(timeoutMillis);
				args[3] = handler;
				args[4] = getAdlibKey();
				method.invoke(this, args);
			}
		} catch (IllegalArgumentException e) {
			handler.sendEmptyMessage(-1);
		} catch (Exception e) {
			handler.sendEmptyMessage(-1);
		}
		// As in the untimed chain, the cursor moves past the current key before any queued -1 is
		// handled.
		index++;
		pendingCode = index;
	}

	/** End Timed Interstitial API **/

	public interface AdlibVersionCheckingListener {
		/**
		 * Called on the main thread with the non-empty "version" from the stored settings, at most
		 * once per manager.
		 */
		public void gotCurrentVersion(String currentVersion);
	}
}
