/*
 * An interstitial ad manager that loads one ad ahead of time, caches its JSON for up to ten
 * minutes and shows it in AdlibDialogActivity. preloadInterstitial registers the caller's handler
 * with AdPlatform, then reuses a fresh cached ad or starts an InterstitialLoader whose result
 * handler fills cachedAd and notifies the caller. isLoadedInterstitial checks the context, the
 * network and the cache age, and showInterstitial packs the cached ad into an Intent bundle.
 * onResume starts a polling thread when a container is attached, and onPause stops it.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.interstitial.InterstitialLoader;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;

import org.json.JSONObject;

public final class InterstitialAdlibManager extends AdlibManagerCore {

	public InterstitialAdlibManager() {
	}
	
	public InterstitialAdlibManager(String adlibKey) {
		this.adlibKey = adlibKey;
	}

	@Override
	public final void setAdlibKey(String adlibKey) {
		this.adlibKey = adlibKey;
	}

	@Override
	protected final void startAdsLoading(final Context context) {
		AdPlatform.getInstance().checkConfig(context, adlibKey, this);
	}

	@Override
	protected final void requestAds() {
		synchronized(this) {
			// loaded stays true after the first call, so later calls keep the same one-item list.
			if (loaded) return;

			PlatformItem item = new PlatformItem();
			item.platformKey = "7";
			item.delaySeconds = 20;
			// The index and the next request time are reset along with the list so that both refer
			// to the single item added here.
			platformIndex = 0;
			nextRequestTime = 0;
			platforms.clear();
			platforms.add(item);
			loaded = true;
		}
	}
	
	@Override
	public final void onPause(Context context) {
		try {
			synchronized(this) {
				pauseSubViews();
				stopPolling();
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(getClass(), e);
		}
	}

	@Override
	public final void onResume(Context context) {
		try {
			synchronized(this) {
				addKeepAliveSurface();
				resumeSubViews();
				this.context = context;
				onContainerAttached();
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(getClass(), e);
		}
	}

	@Override
	public final void onResume(Context context, Handler handler) {
		try {
			synchronized(this) {
				addKeepAliveSurface();
				this.callbackHandler = handler;
				resumeSubViews();
				this.context = context;
				onContainerAttached();
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(getClass(), e);
		}
	}
	
	@Override
	public final void onDestroy(Context context) {
		try {
			synchronized(this) {
				destroyAdsContainer();
				this.context = null;
				AdPlatform.getInstance().clearManager(this);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(getClass(), e);
		}
	}

	@Override
	protected final void onContainerAttached() {
		// Starts a PollingThread only when a container is attached and no thread is already
		// running.
		if (adContainer != null && pollThread == null) {
			nextRequestTime = 0;
			pollThread = new PollingThread();
			pollThread.start();
		}
	}

	public final void preloadInterstitial(Handler callback) {
		primaryHandler = callback;
		// Registered under this manager's toString plus "_preload"; showInterstitial passes the
		// same toString as "amc".
		AdPlatform.getInstance().registerHandler(toString()+"_preload", primaryHandler);
		
		// a cached ad stays valid for 10 minutes
		if (cachedAd != null) {
			long adDate = 0;
			// A missing or non-numeric adDate leaves 0, so the computed age is huge and the ad is
			// dropped.
			try {adDate = cachedAd.getLong("adDate");} catch (Exception ignored) {}
			// Example: an ad dated 11 minutes ago has an age of 660000 ms, which exceeds 600000,
			// so it is dropped; an age of exactly 600000 is kept.
			if(new Date().getTime() - adDate > 600000) {
				cachedAd = null;
			} else {
				// A fresh cached ad is kept and no new load is started; the primaryHandler does not get
				// a message on this path.
				return;
			}
		}
		Handler handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				switch(msg.what){
					case 1:
						// The loader reports success with what 1 and the ad JSON in obj; the
						// primaryHandler then gets what 1 with obj "ADLIBr".
						cachedAd = (JSONObject)msg.obj;
						if(primaryHandler != null) {
							primaryHandler.sendMessage(Message.obtain(primaryHandler, 1, "ADLIBr"));
						}
						break;
					case -1:
						if(primaryHandler != null) {
							primaryHandler.sendEmptyMessage(-1);
						}
						break;
				}
			}
		};
		// The loader uses the context field stored by onResume.
		InterstitialLoader loader = new InterstitialLoader(context, this, false);
		loader.query(handler);

	}

	public final boolean isLoadedInterstitial() {
    	// The context is null before onResume and after onDestroy.
    	if(context == null) return false;
    	AdPlatform platform = AdPlatform.getInstance();
    	if(!platform.isNetworkConnected(context))
    		return false;

    	if(cachedAd == null) return false;
    	
    	long adDate = 0;
		try {adDate = cachedAd.getLong("adDate");} catch (Exception ignored) {}
		if(new Date().getTime() - adDate > 600000) {
			cachedAd = null;
			return false;
		}

		return true;
    }
    
    public final void showInterstitial() {
    	if(!isLoadedInterstitial()) return;

    	int adMode = 0;
    	String data = null;
		try {
			adMode = cachedAd.getInt("adMode");
			
			// Modes 31 and 11 read adData as a JSON object and mode 21 reads it as a string; other
			// modes leave data null. A failed read keeps adMode 0 or data null, and the launch
			// still goes ahead.
			if(adMode == 31 || adMode == 11){
				data = cachedAd.getJSONObject("adData").toString();
			}else if(adMode == 21){
				data = cachedAd.getString("adData");
			}
		} catch (Exception ignored) {}

		try {
			// Without an Activity context the method returns here and the cached ad is kept.
			if (!(context instanceof Activity))
				return;

			// The cache is cleared before launch, so each cached ad is shown at most once, even if
			// startActivity fails.
			cachedAd = null;
	
			Bundle bundle = new Bundle();
	
			bundle.putString("type", "interstitial");
			bundle.putBoolean("isFull", true);
			bundle.putString("amc", toString());
			bundle.putBoolean("preload", true);

			bundle.putString("mediaKey", this.getAdlibKey());
			bundle.putInt("adMode", adMode);
			bundle.putString("data", data);
			
			final Intent intent = new Intent(context, AdlibDialogActivity.class);
			intent.putExtras(bundle);
			
			((Activity) context).startActivity(intent);
		} catch (Exception ignore) {
		}
    }


}
