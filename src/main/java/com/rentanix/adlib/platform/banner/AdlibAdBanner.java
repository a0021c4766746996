/*
 * Shows one banner by walking an ordered list of ad source codes and trying each in turn until one
 * loads. query resets the position to the first entry, and loadAd adds a container for code "10"
 * (native image), "20" (exchange HTML in a web view) or "30" (dravibex engine view), then asks the
 * matching loader for content. Each loader's listener either builds the content into the pending
 * container or calls tryNextAd, which posts the next position onto the main thread or ends in
 * failed. Pending containers live in the three *AdRef weak refs, and on a successful response they
 * move to the loaded*Ref refs, which onPause, onResume and onDestroy act on. The querying flag
 * makes query ignore new calls until failed or onAdSuccess clears it.
 */
package com.rentanix.adlib.platform.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.SubAdlibAdViewCore;
import com.rentanix.adlib.adrra.trid.TriDConfig;
import com.rentanix.adlib.dravibex.AdLoader;
import com.rentanix.adlib.dravibex.DravibexManager;
import com.rentanix.adlib.exad.ExAdCache;
import com.rentanix.adlib.exad.ExAdLoader;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.nativead.NativeAdLoader;
import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.nativead.aditem.AdItem;
import com.rentanix.adlib.nativead.aditem.VideoAdItem;
import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerExchange;
import com.rentanix.adlib.platform.banner.ads.ExchangeChromeClient;
import com.rentanix.adlib.platform.banner.ads.ExchangePageTimeoutTask;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerDravibex;
import com.rentanix.adlib.platform.banner.ads.DravibexShowTask;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerNative;
import com.rentanix.adlib.platform.banner.ads.ImageLoadTimeoutTask;
import com.rentanix.adlib.platform.banner.ads.ImageLoadCallback;
import com.rentanix.adlib.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.dravibex.DravibexConstans;
import kr.co.dravibex.DravibexViewLoader;

import org.json.JSONObject;

public class AdlibAdBanner extends SubAdlibAdViewCore {

	/**
	 * Set only by the three-argument constructor, like adlibManager and the three loaders.
	 */
	private Context context;
	private String mediaKey;
	private boolean testMode;
	private NativeAdLoader nativeLoader;
	private ExAdLoader exchangeLoader;
	private AdLoader dravibexLoader;
	/**
	 * Position in adList of the source being tried; query sets it to 0 and tryNextAd advances it
	 * by one.
	 */
	private int adIndex = 0;
	/**
	 * Entries are numeric strings parsed in loadAd; in test mode the list is just ["10"],
	 * otherwise it is replaced by the platform's banner order and may become null.
	 */
	private ArrayList<String> adList = new ArrayList<String>();

	/**
	 * True from the start of query until failed or onAdSuccess runs; query returns early while it
	 * is set.
	 */
	private boolean querying = false;

	/**
	 * The *AdRef refs hold the container still waiting for its loader, and query drops them before
	 * each new attempt.
	 */
	private WeakReference<AdlibAdBannerExchange> exchangeAdRef;

	private WeakReference<AdlibAdBannerNative> nativeAdRef;

	private WeakReference<AdlibAdBannerDravibex> dravibexAdRef;

	/**
	 * The loaded*Ref refs hold containers whose content arrived; query leaves them alone, so the
	 * banner on screen survives a new query.
	 */
	private WeakReference<AdlibAdBannerExchange> loadedExchangeRef;
	private WeakReference<AdlibAdBannerNative> loadedNativeRef;
	private WeakReference<AdlibAdBannerDravibex> loadedDravibexRef;

	private AdlibManagerCore adlibManager;

	/**
	 * These two constructors set no manager, context or loaders, so query on such a banner finds
	 * no key and ends in failed before touching the loaders.
	 */
	public AdlibAdBanner(Context context) {
		super(context);
	}

	public AdlibAdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdlibAdBanner(Context context, AdlibManagerCore adlibManager,
			boolean testMode) {
		super(context);
		this.context = context;
		// adlibManager must be assigned before loadAdList, which reads adlibManager.testMode.
		this.adlibManager = adlibManager;
		this.testMode = testMode;
		this.adIndex = 0;
		loadAdList();
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		nativeLoader = new NativeAdLoader(this.context);
		// houseAd comes from the constructor's testMode argument, while the mode comes from the
		// manager's own testMode, so the two flags can differ.
		nativeLoader.houseAd = this.testMode;
		if (this.adlibManager.testMode) {
			nativeLoader.mode = 1;
		} else {
			nativeLoader.mode = AdConstants.SDK_NATIVE_AD_MODE;
		}
		nativeLoader.listener = new com.rentanix.adlib.nativead.AdListener() {
					@Override
					public void onAdFailed(int errorCode) {
						LogUtil.getInstance().logInfo(getClass(),
								"NB-onError:" + errorCode);
						try {
							// Any exception while removing the pending container is ignored so the
							// next entry is still tried.
							removeView(nativeAdRef.get());
						} catch (Exception e) {
						}
						tryNextAd();
					}

					@Override
					public void onAdLoaded(JSONObject ad) {
						NativeAdManager.getInstance();
						AdItem adItem = NativeAdManager.parseAdItem(ad);
						LogUtil.getInstance().logInfo(getClass(),
								"NB-onAdsLoaded:" + adItem.toString());
						try {
							// The pending ref moves to loadedNativeRef before building, so a later
							// query clearing nativeAdRef does not drop this container.
							loadedNativeRef = nativeAdRef;
							nativeAdRef = null;
							AdlibAdBannerNative nativeAd = loadedNativeRef.get();
							// When offline the container is dismissed and this callback tries no
							// further entry.
							if (!AdPlatform.getInstance().isNetworkConnected(nativeAd.context)) {
								nativeAd.dismiss();
								return;
							}
							nativeAd.adItem = adItem;
							// The color is applied only when non-empty and parseable, e.g.
							// "#FF0000"; a string Color.parseColor rejects is ignored and
							// hasBackground stays unchanged.
							if ((nativeAd.adItem.backgroundColor != null)
									&& (!(nativeAd.adItem.backgroundColor.equals("")))) {
								try {
									nativeAd.setBackgroundColor(Color.parseColor(nativeAd.adItem.backgroundColor));
									nativeAd.hasBackground = true;
								} catch (Exception e) {
								}
							}
							// The image is 320 by 50 dp converted to pixels, centered in the
							// container, and hidden until it loads.
							ImageView imageView = new ImageView(nativeAd.context);
							imageView.setBackgroundColor(Color.TRANSPARENT);
							int width = AdPlatform.getInstance().dpToPx(nativeAd.context, 320);
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
									width, AdPlatform.getInstance().dpToPx(nativeAd.context, 50));
							layoutParams.gravity = Gravity.CENTER;
							imageView.setLayoutParams(layoutParams);
							imageView.setVisibility(View.INVISIBLE);
							nativeAd.imageViewRef = new WeakReference<ImageView>(imageView);
							if (nativeAd.imageViewRef.get() != null) {
								// Video items also mark the media as ready and carry the video URL
								// and play type into the container.
								if (nativeAd.adItem instanceof VideoAdItem) {
									nativeAd.mediaReady = true;
									nativeAd.mediaFilePath = ((VideoAdItem) nativeAd.adItem).videoUrl;
									nativeAd.adType = ((VideoAdItem) nativeAd.adItem).playType;
								}
								nativeAd.addView(nativeAd.imageViewRef.get());
								// give up on this ad if the image has not loaded in time
								nativeAd.handler = new Handler();
								nativeAd.handler.postDelayed(new ImageLoadTimeoutTask(nativeAd), 2000L);
								AdPlatform.getInstance().loadImageWithListener(nativeAd.adItem.bannerUrl,
										nativeAd.imageViewRef.get(), new ImageLoadCallback(nativeAd));
							}
						} catch (Exception e) {
							// Any failure while building the native view moves on to the next
							// entry in the order.
							LogUtil.getInstance().logException(getClass(), e);
							tryNextAd();
						}
					}

					@Override
					public void onAdPrepared(JSONObject ad) {
					}

					@Override
					public void onAdCacheFailed() {
					}

					@Override
					public void onAdListLoaded(int size) {
					}

					@Override
					public void onNoAd() {
					}
				};

		exchangeLoader = new ExAdLoader(this.context);
		exchangeLoader.adType = AdConstants.SDK_EXCHANGE_AD_MODE;
		exchangeLoader.houseAd = this.testMode;
		exchangeLoader.listener = new com.rentanix.adlib.exad.AdListener() {
					@Override
					public void onError(int errorCode) {
						LogUtil.getInstance().logInfo(getClass(),
								"EB-onError:" + errorCode);
						try {
							// Same handling as the native failure path: remove the pending
							// container, ignore errors, try the next entry.
							removeView(exchangeAdRef.get());
						} catch (Exception e) {
						}
						tryNextAd();
					}

					@Override
					public void onLoaded(String content, String background) {
						LogUtil.getInstance().logInfo(getClass(),
								"EB-onAdsLoaded:" + content);
						try {
							// As with native, the pending ref is moved to loadedExchangeRef before
							// the web view is built.
							loadedExchangeRef = exchangeAdRef;
							exchangeAdRef = null;
							AdlibAdBannerExchange exchangeAd = loadedExchangeRef.get();
							if (!AdPlatform.getInstance().isNetworkConnected(exchangeAd.context)) {
								exchangeAd.loadFailed();
								return;
							}
							// Same rule as native: only a non-empty, parseable background string
							// is applied.
							if ((background != null) && (!(background.equals("")))) {
								try {
									exchangeAd.setBackgroundColor(Color.parseColor(background));
									exchangeAd.hasBackground = true;
								} catch (Exception e) {
								}
							}
							NonLeakingWebView webView = new NonLeakingWebView(
									exchangeAd.context);
							int width = AdPlatform.getInstance().dpToPx(exchangeAd.context, 320);
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
									width, AdPlatform.getInstance().dpToPx(exchangeAd.context, 50));
							layoutParams.gravity = Gravity.CENTER;
							webView.setLayoutParams(layoutParams);

							webView.setBackgroundColor(Color.TRANSPARENT);
							// setLayerType exists from API 11, so older devices skip it.
							if (Build.VERSION.SDK_INT >= 11)
								webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

							webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
							webView.setVerticalScrollBarEnabled(false);
							webView.setHorizontalScrollBarEnabled(false);

							webView.getSettings().setLoadWithOverviewMode(true);
							webView.getSettings().setUseWideViewPort(true);
							webView.getSettings().setJavaScriptEnabled(true);
							webView.getSettings().setSupportMultipleWindows(true);
							webView.getSettings().setDefaultTextEncodingName("utf-8");
							// The render priority is set on API 16 and below, and universal file
							// URL access is turned off from API 16, so on API 16 both apply.
							if (Build.VERSION.SDK_INT <= 16)
								webView.getSettings()
										.setRenderPriority(WebSettings.RenderPriority.HIGH);
							if (Build.VERSION.SDK_INT >= 16)
								webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

							// BannerWebViewClient is an inner class of the exchange container,
							// hence the exchangeAd.new form.
							webView.setWebViewClient(exchangeAd.new BannerWebViewClient());
							webView.setWebChromeClient(new ExchangeChromeClient(exchangeAd));
							exchangeAd.webViewRef = new WeakReference<NonLeakingWebView>(webView);
							if (exchangeAd.webViewRef.get() != null) {
								exchangeAd.addView(exchangeAd.webViewRef.get());
								exchangeAd.webViewRef.get().setVisibility(View.INVISIBLE);
								// give up on this ad if the page has not finished in time
								exchangeAd.timeoutHandler = new Handler();
								// The 4000 ms page timeout is posted before loadDataWithBaseURL so
								// it is in place when loading starts.
								exchangeAd.timeoutHandler.postDelayed(new ExchangePageTimeoutTask(exchangeAd), 4000L);
								// The HTML comes straight from the loader's content string with an
								// empty base URL and UTF-8 encoding.
								exchangeAd.webViewRef.get().loadDataWithBaseURL("", content, "text/html",
										"utf-8", null);
								return;
							}
							// Reached only when the web view ref is empty right after creation;
							// the container is told loading failed.
							exchangeAd.loadFailed();
						} catch (Exception e) {
							LogUtil.getInstance().logException(getClass(), e);
							tryNextAd();
						}
					}
				};

		dravibexLoader = new AdLoader(this.context);
		dravibexLoader.adType = AdConstants.SDK_DRAVIBEX_AD_MODE;
		// The house-ad flag comes from the constructor's testMode argument, as for the other two
		// loaders.
		dravibexLoader.isHouseAd = this.testMode;
		// adType ends up 1 when the manager is in test mode and the dravibex mode constant
		// otherwise.
		if (this.adlibManager.testMode) {
			dravibexLoader.adType = 1;
		} else {
			dravibexLoader.adType = AdConstants.SDK_DRAVIBEX_AD_MODE;
		}
		dravibexLoader.adListener = new com.rentanix.adlib.dravibex.AdListener() {
					@Override
					public void onAdFailed(int errorCode) {
						LogUtil.getInstance().logInfo(getClass(),
								"GB-onError:" + errorCode);
						try {
							// The pending dravibex view is removed and its ref cleared before
							// trying the next entry, so the failed attempt leaves no view behind.
							if (dravibexAdRef != null) {
								if (dravibexAdRef.get() != null) {
									removeView(dravibexAdRef.get());
								}
								dravibexAdRef.clear();
								dravibexAdRef = null;
							}
						} catch (Exception e) {
						}
						tryNextAd();
					}

					@Override
					public void onAdReceived(JSONObject ad) {
						LogUtil.getInstance().logInfo(getClass(),
								"GB-onAdsLoaded:" + ad);
						// Unlike the native and exchange success paths, this one removes the
						// previously loaded containers of all three kinds before taking the new
						// one, each in its own try so one failed removal does not stop the rest.
						try {
							// remove the ads shown before
							try {
								if (loadedExchangeRef != null) {
									if (loadedExchangeRef.get() != null) {
										removeView(loadedExchangeRef.get());
									}
									loadedExchangeRef.clear();
									loadedExchangeRef = null;
								}
							} catch (Exception e) {
								LogUtil.getInstance().logErrorMode(
										AdlibAdBanner.this.getClass(),
										"Failed to remove ExchangeAD : " + e);
							}
							try {
								if (loadedNativeRef != null) {
									if (loadedNativeRef.get() != null) {
										removeView(loadedNativeRef.get());
									}
									loadedNativeRef.clear();
									loadedNativeRef = null;
								}
							} catch (Exception e) {
								LogUtil.getInstance().logErrorMode(
										AdlibAdBanner.this.getClass(),
										"Failed to remove NativeAD : " + e);
							}
							try {
								if (loadedDravibexRef != null) {
									if (loadedDravibexRef.get() != null) {
										removeView(loadedDravibexRef.get());
									}
									loadedDravibexRef.clear();
									loadedDravibexRef = null;
								}
							} catch (Exception e) {
								LogUtil.getInstance().logErrorMode(
										AdlibAdBanner.this.getClass(),
										"Failed to remove DravibexAD : " + e);
							}
							// The pending dravibex container becomes the loaded one; if the ref is
							// null here the outer catch tries the next entry.
							loadedDravibexRef = dravibexAdRef;
							dravibexAdRef = null;
							AdlibAdBannerDravibex dravibexAd = loadedDravibexRef.get();
							// When offline the container is told loading failed instead of trying
							// another entry.
							if (!AdPlatform.getInstance().isNetworkConnected(dravibexAd.context)) {
								dravibexAd.loadFailed();
								return;
							}
							try {
								// cg_time, cg_ircnt, rule, view and interaction are optional and
								// keep their previous values when absent, while a missing imp
								// throws and fails this dravibex ad.
								JSONObject adData = ad.getJSONObject("ad");
								try {
									dravibexAd.cgTime = adData.getInt("cg_time");
								} catch (Exception e) {
								}
								try {
									dravibexAd.cgIrCount = adData.getInt("cg_ircnt");
								} catch (Exception e) {
								}
								dravibexAd.imp = adData.getString("imp");
								try {
									dravibexAd.rule = adData.getJSONObject("rule");
								} catch (Exception e) {
								}
								try {
									dravibexAd.viewInfo = adData.getString("view");
								} catch (Exception e) {
								}
								try {
									dravibexAd.interaction = adData.getString("interaction");
								} catch (Exception e) {
								}
								// The engine path comes from the shared AdlibConfig and is passed
								// to initEngine below.
								String path = AdlibConfig.getInstance().getEnginePath();
								LogUtil.getInstance().logDebug(dravibexAd.getClass(), "b ver >>> 1126");
								LogUtil.getInstance().logDebug(dravibexAd.getClass(), "b path >>> " + path);

								// Without a builder path or a package path the dravibex view cannot
								// be built, so the ad fails instead of showing.
								if (path == null) {
									dravibexAd.loadFailed();
									return;
								}
								// JSONObject.getString throws on a missing key, so an absent
								// "pak_path" reaches the inner catch and fails the ad the same
								// way.
								if (ad.getString("pak_path") == null) {
									dravibexAd.loadFailed();
									return;
								}
								dravibexAd.packagePath = ad.getString("pak_path");
								// The view loader is created once per dravibex ad and reused on
								// later responses.
								if (dravibexAd.viewLoader == null) {
									dravibexAd.viewLoader = new DravibexViewLoader(dravibexAd.context);
									dravibexAd.viewLoader.setTag("DravibexView");
									dravibexAd.viewLoader.setDravibexLister(dravibexAd);
								}
								// initEngine runs on every response, even when the view loader is
								// reused, followed by disabling the menu, bringing the view to
								// front and setting a bottom-aligned banner type.
								dravibexAd.viewLoader.initEngine(TriDConfig.VERSION, path);
								dravibexAd.viewLoader.setDravibexMenuState(DravibexConstans.MenuState.DISABLE);
								dravibexAd.viewLoader.setBringToFront(true);
								dravibexAd.viewLoader.setContentsType(DravibexConstans.DravibexType.BANNER,
										DravibexConstans.BannerAlign.BOTTOM.name());

								// The show task is posted to the main looper only when the engine
								// reports ready; otherwise the ad fails.
								if (dravibexAd.viewLoader.isReady()) {
									new Handler(Looper.getMainLooper()).post(new DravibexShowTask(dravibexAd));
									return;
								}
								dravibexAd.loadFailed();
							} catch (Exception e) {
								LogUtil.getInstance().logException(dravibexAd.getClass(), e);
								dravibexAd.loadFailed();
							}
						} catch (Exception e) {
							// Failures before the dravibex container is taken, such as a cleared
							// pending ref, move on to the next entry.
							LogUtil.getInstance().logException(getClass(), e);
							tryNextAd();
						}
					}
				};
	}

	/**
	 * Reads adlibManager.testMode, so it must run after the manager is set; test mode always
	 * yields the single entry "10".
	 */
	private void loadAdList() {
		this.adList.clear();

		if (adlibManager.testMode) {
			this.adList.add("" + 10);
		} else {
			this.adList = AdPlatform.getInstance().getBannerOrder();
		}

		// A null or empty list skips the debug listing; query checks the list again and reloads it
		// once.
		if ((this.adList == null) || (this.adList.size() == 0))
			return;

		LogUtil.getInstance().logDebug(getClass(), "adlibAdList:" + this.adList.size());
	
			for (int i = 0; i < this.adList.size(); ++i)
				LogUtil.getInstance().logDebug(getClass(), "adlibAdList[" + i + "]:" + this.adList.get(i));
	}

	@Override
	public void query() {

		LogUtil.getInstance().logDebug(getClass(),
				"------------query banner-----------");

		// A query arriving while another is in progress is dropped, not queued.
		if (querying) {
			return;
		}

		querying = true;

		// Each query restarts from the first entry of the order, e.g. with the order
		// ["10","20","30"] a native ad is tried first, then exchange, then dravibex.
		adIndex = 0;
		// Without a manager the key keeps its earlier value, which is null on a fresh banner, and
		// a null key ends the query at once.
		if (adlibManager != null) {
			mediaKey = adlibManager.getAdlibKey();
		}
		if (mediaKey == null) {
			failed();
			return;
		}

		// The key is pushed to all three loaders on every query so each request carries the
		// current key.
		nativeLoader.mediaKey = mediaKey;
		exchangeLoader.mediaKey = mediaKey;
		dravibexLoader.mediaKey = mediaKey;
		if (nativeAdRef != null) {
			nativeAdRef.clear();
			nativeAdRef = null;
		}
		if (exchangeAdRef != null) {
			exchangeAdRef.clear();
			exchangeAdRef = null;
		}
		if (dravibexAdRef != null) {
			dravibexAdRef.clear();
			dravibexAdRef = null;
		}

		// The list is reloaded only when it is empty or null, so an existing order is reused
		// across queries.
		if ((adList == null) || (adList.size() == 0)) {
			loadAdList();
		}
		if ((adList == null) || (adList.size() == 0)) {
			failed();
		} else {
			// queryAd runs before the first entry is loaded.
			queryAd();
			loadAd(adIndex);
		}
	}

	/**
	 * A non-numeric entry makes Integer.parseInt throw and an index past the end makes get throw;
	 * both land in the catch and end the query with failed.
	 */
	private void loadAd(int adIdx) {
		try {
			// Each container gets full width and a 50 dp height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, AdPlatform.getInstance()
							.dpToPx(context, 50));
			switch (Integer.parseInt(adList.get(adIdx))) {
			case 10:
				nativeAdRef = new WeakReference<AdlibAdBannerNative>(
						new AdlibAdBannerNative(this, context, mediaKey));
				if (nativeAdRef.get() != null) {
					nativeAdRef.get().setLayoutParams(params);
					// The native and exchange containers stay invisible until their content has
					// loaded; the dravibex container is added without being hidden.
					nativeAdRef.get().setVisibility(View.INVISIBLE);
					this.addView(nativeAdRef.get());
					AdlibConfig config = AdlibConfig.getInstance();
					// The first request argument is 3 when video ads are enabled in the config and
					// 1 otherwise.
					if (config.videoAdEnabled) {
						nativeLoader.requestAds(3, 1, 1);
					} else {
						nativeLoader.requestAds(1, 1, 1);
					}
				} else {
					failed();
				}
				break;
			case 20:
				exchangeAdRef = new WeakReference<AdlibAdBannerExchange>(
						new AdlibAdBannerExchange(this, context, mediaKey));
				if (exchangeAdRef.get() != null) {
					exchangeAdRef.get().setLayoutParams(params);

					exchangeAdRef.get().setVisibility(View.INVISIBLE);
					this.addView(exchangeAdRef.get());
					exchangeLoader.loadAd(1);
				} else {
					failed();
				}
				break;
			case 30:
				dravibexAdRef = new WeakReference<AdlibAdBannerDravibex>(
						new AdlibAdBannerDravibex(this, context, mediaKey));
				if (dravibexAdRef.get() != null) {
					dravibexAdRef.get().setLayoutParams(params);
					this.addView(dravibexAdRef.get());
					dravibexLoader.requestAd(1);
				} else {
					failed();
				}
				break;
			// An unknown code ends the whole query instead of moving on; with the order
			// ["10","40","20"], a native failure reaches "40" and fails without trying "20".
			default:
				failed();
				break;
			}
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			failed();
		}
	}

	/**
	 * Removes every child view without the exchange cache reset that clearAdView does.
	 */
	public final void resetAdViews() {
		this.removeAllViews();
		super.clearAdView();
	}

	@Override
	public void clearAdView() {
		this.removeAllViews();
		if (exchangeLoader != null) {
			// Runs only when exchangeLoader exists, that is on banners built with the
			// three-argument constructor.
			ExAdCache.getInstance().requestAllowed = true;
		}
		super.clearAdView();
	}

	@Override
	public void failed() {
		// Clearing querying lets the next query start.
		this.querying = false;
		super.failed();
	}

	/**
	 * Posting to the main looper means listener callbacks from any thread create the next
	 * container on the main thread, after the current callback has returned.
	 */
	public final void tryNextAd() {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable nextAttempt = new Runnable() {
			@Override
			public void run() {
				// With the order ["10","20"]: a failure at index 0 loads index 1; a failure at
				// index 1 finds 1 < 1 false and calls failed.
				if (adIndex < adList.size() - 1) {
					adIndex++;
					loadAd(adIndex);
				} else {
					failed();
				}
			}
		};
		mainHandler.post(nextAttempt);
	}

	public final void startAnimation(View view) {
		if (adlibManager == null)
			return;

		// The slide types move the view from one parent width off to the left or right into place
		// over 300 ms and keep the end position; other types run no animation.
		if (adlibManager.animationType == AdlibManagerCore.AdlibAnimationType.SLIDE_LEFT_TO_RIGHT) {
			TranslateAnimation slideIn = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, -1.0F, Animation.RELATIVE_TO_PARENT, 0.0F,
					Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
			slideIn.setDuration(300L);
			slideIn.setFillAfter(true);
			view.startAnimation(slideIn);
		} else if (adlibManager.animationType == AdlibManagerCore.AdlibAnimationType.SLIDE_RIGHT_TO_LEFT) {
			TranslateAnimation slideIn = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 1.0F, Animation.RELATIVE_TO_PARENT, 0.0F,
					Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
			slideIn.setDuration(300L);
			slideIn.setFillAfter(true);
			view.startAnimation(slideIn);
		} else if (adlibManager.animationType == AdlibManagerCore.AdlibAnimationType.ROTATE) {
			// Scales width from 1 to 0 around the center for 200 ms, repeated twice in reverse
			// mode, so it shrinks, grows, shrinks again, then snaps back because fillAfter is
			// false.
			ScaleAnimation flip = new ScaleAnimation(1.0F, 0.0F,
					1.0F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
			flip.setRepeatCount(2);
			flip.setRepeatMode(Animation.REVERSE);
			flip.setDuration(200L);
			flip.setFillAfter(false);
			view.startAnimation(flip);
		}
	}

	/**
	 * Clears querying, hands the refresh interval to the manager when there is one, then reports
	 * the ad as received.
	 */
	public final void onAdSuccess(int refreshSeconds) {
		this.querying = false;
		if (adlibManager != null)
			adlibManager.setRefreshSeconds(refreshSeconds);
		gotAd();
	}

	public final void notifyManagerReady() {
		if (this.adlibManager != null)
			this.adlibManager.clearRequestDelay();
	}

	@Override
	public void onPause() {
		// Forwards to loaded containers in the order dravibex, native, exchange; pending
		// containers are not paused, and any exception is swallowed.
		try {
			if (loadedDravibexRef != null && loadedDravibexRef.get() != null) {
				loadedDravibexRef.get().onPause();
			}
			if (loadedNativeRef != null && loadedNativeRef.get() != null) {
				loadedNativeRef.get().onPause();
			}
			if (loadedExchangeRef == null || loadedExchangeRef.get() == null) {
				return;
			}
			loadedExchangeRef.get().onPause();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		// Mirrors onPause, resuming the loaded containers in the same order.
		try {
			if (loadedDravibexRef != null && loadedDravibexRef.get() != null) {
				loadedDravibexRef.get().onResume();
			}
			if (loadedNativeRef != null && loadedNativeRef.get() != null) {
				loadedNativeRef.get().onResume();
			}
			if (loadedExchangeRef == null || loadedExchangeRef.get() == null) {
				return;
			}
			loadedExchangeRef.get().onResume();
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		// All six refs are cleared and nulled so this banner no longer reaches any container.
		try {
			if (loadedNativeRef != null) {
				loadedNativeRef.clear();
				loadedNativeRef = null;
			}
			if (loadedExchangeRef != null) {
				loadedExchangeRef.clear();
				loadedExchangeRef = null;
			}
			if (loadedDravibexRef != null) {
				loadedDravibexRef.clear();
				loadedDravibexRef = null;
			}
			if (nativeAdRef != null) {
				nativeAdRef.clear();
				nativeAdRef = null;
			}
			if (exchangeAdRef != null) {
				exchangeAdRef.clear();
				exchangeAdRef = null;
			}
			if (dravibexAdRef != null) {
				dravibexAdRef.clear();
				dravibexAdRef = null;
			}
		} catch (Exception e) {
		}
		try {
			// Each loader's listener is nulled before its manager or cache singleton is released.
			if (dravibexLoader != null) {
				dravibexLoader.adListener = null;
				DravibexManager.getInstance().release();
			}
			if (nativeLoader != null) {
				nativeLoader.listener = null;
				NativeAdManager.getInstance().release();
			}
			// exchangeLoader is null on banners built with the one- or two-argument constructors,
			// so the exchange cache is not released for them.
			if (exchangeLoader == null) {
				return;
			}
			exchangeLoader.listener = null;
			ExAdCache.getInstance().release();
		} catch (Exception e) {
		}
	}
}
