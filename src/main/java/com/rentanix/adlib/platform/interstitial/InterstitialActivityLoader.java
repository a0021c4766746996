/*
 * Finds one interstitial ad by trying ad sources in a configured order, then launches
 * AdlibDialogActivity to show the first ad that is accepted. query records the handler and flags,
 * requestAds sets the media key on the three source loaders and starts at index 0, and loadAd
 * picks a loader by mode code. Each loader's listener either passes its payload to showActivity or
 * calls tryNext, which moves along adList until it runs out and then reports failure. The querying
 * flag makes repeat queries return at once until showActivity or notifyFailure clears it, and the
 * caller hears back through handler messages with what 1 or -1.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.exad.ExAdLoader;
import com.rentanix.adlib.dravibex.AdLoader;
import com.rentanix.adlib.nativead.NativeAdLoader;
import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.nativead.aditem.AdItem;
import com.rentanix.adlib.nativead.aditem.ImageAdItem;
import com.rentanix.adlib.nativead.aditem.VideoAdItem;
import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.unity.AdlibUnityPlugin;
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public final class InterstitialActivityLoader extends InterstitialBase {
	Context context = null;
	private AdlibManagerCore manager = null;
	private int index = 0;
	private String adlibKey = null;
	private NativeAdLoader nativeAd = null;
	private ExAdLoader exAd = null;
	private AdLoader dravibexAd = null;
	private ArrayList<String> adList = null;
	/**
	 * Set by query and cleared by showActivity or notifyFailure; while it is true, further query
	 * calls do nothing.
	 */
	public boolean querying = false;
	private boolean isHouse;
	private Handler handler = null;
	public boolean isFull = false;
	public boolean isPreload = false;
	/**
	 * Stays zero with the three-argument constructor; showActivity passes it to the activity only
	 * when it is positive.
	 */
	private long expTime = 0;
	/**
	 * query resets it to null, and showActivity forwards whatever value it holds at that moment.
	 */
	public String position = null;
	/**
	 * Mode code of the source being tried; showActivity forwards it with the payload.
	 */
	private int adMode = 0;

	public InterstitialActivityLoader(Context context, AdlibManagerCore manager, boolean isHouse) {
		adList = new ArrayList<String>();

		this.context = context;
		this.manager = manager;
		this.isHouse = isHouse;
		
		this.initAds();
	}
	
	public InterstitialActivityLoader(Context context, AdlibManagerCore manager, long expTime, boolean isHouse) {
		adList = new ArrayList<String>();

		this.context = context;
		this.manager = manager;
		this.expTime = expTime;
		this.isHouse = isHouse;
		
		this.initAds();
	}
	
	/**
	 * Called once per instance, so the three loaders and their listeners are reused by every
	 * query, and their callbacks drive the walk through adList.
	 */
	private void initAds() {
		this.index = 0;
		this.loadAdList();

		nativeAd = new NativeAdLoader(context);
		nativeAd.houseAd = this.isHouse;
		
		// In test mode the native and dravibex loaders get mode 1 instead of the SDK constants.
		if(manager.testMode){
			nativeAd.mode = 1;
		}else{
			nativeAd.mode = AdConstants.SDK_NATIVE_AD_MODE;
		}
		nativeAd.listener = new com.rentanix.adlib.nativead.AdListener() {
			
			@Override
			public void onAdFailed(int error) {
				LogUtil.getInstance().logInfo(this.getClass(),"NI-onError:" + error);
				tryNext();
			}
			
			@Override
			public void onAdLoaded(JSONObject ad) {
				// A native ad is accepted only if its media is already on the device: a cached
				// video file that a MediaPlayer accepts as its data source, or a cached image. Any
				// other outcome, including a parse exception, ends in tryNext.
				boolean finalResult = false;
				try {
					LogUtil.getInstance().logInfo(this.getClass(),"NI-onAdsLoaded:" + ad.toString());
					AdItem adItem = NativeAdManager.getInstance().parseAdItem(ad);
					
			    	if(adItem instanceof VideoAdItem) {
			    		VideoAdItem adItemVideo = (VideoAdItem)adItem;
			    		String requestUrl = adItemVideo.videoUrl;
			    		
			    		if(requestUrl != null && NativeAdManager.getInstance().getCachedFilePath(requestUrl) != null) {
			    			// 캐시된 파일을 데이터 소스로 설정할 수 있으면 성공으로 판단한다.
			    			
			    			MediaPlayer mp = new MediaPlayer();
			    			// The player only tests the cached file and is released whether or not
			    			// setDataSource succeeded.
			    			NativeAdManager.getInstance().addMediaPlayer(mp);
			                
			    			FileInputStream fi = null;
			                try {
			                	fi = new FileInputStream(NativeAdManager.getInstance().getCachedFilePath(requestUrl));
			                	mp.setDataSource(fi.getFD());
			                	finalResult = true;
			                } catch (Exception e) {
			                	LogUtil.getInstance().logException(this.getClass(), e);
			    	        } finally {
			    	        	// A close failure is ignored because finalResult has already been
			    	        	// decided.
			    	        	try { if(fi != null) fi.close(); } catch (Exception e) {}
			    	        }
			                NativeAdManager.getInstance().releaseMediaPlayer(mp);
			    		}
			    		
			    	} else {
			    		// Any item that is not a VideoAdItem is cast to ImageAdItem; another type
			    		// throws ClassCastException, which the outer catch turns into tryNext.
			    		ImageAdItem adItemImage = (ImageAdItem)adItem;
			    		String requestUrl = adItemImage.imageUrl;
			    		
			    		if(AdPlatform.getInstance().isImageCached(requestUrl)) {
			    			finalResult = true;
			    		} else {
			    			LogUtil.getInstance().logDebug(this.getClass(), "NI : The image file is not saved. -> " + requestUrl);
			    		}
			    	}
				} catch (Exception e) {
					LogUtil.getInstance().logException(this.getClass(), e);
				}
				
				if(finalResult) {
					showActivity(ad);
				} else {
					tryNext();
				}
			}

			@Override
			public void onAdCacheFailed() {
			}

			@Override
			public void onAdPrepared(JSONObject ad) {
			}

			@Override
			public void onNoAd() {
			}

			@Override
			public void onAdListLoaded(int count) {
			}
		};

		exAd = new ExAdLoader(context);
		exAd.adType = AdConstants.SDK_EXCHANGE_AD_MODE;
		exAd.houseAd = this.isHouse;
		exAd.listener = new com.rentanix.adlib.exad.AdListener() {

			@Override
			public void onLoaded(String html, String bgColor) {
				try {
					LogUtil.getInstance().logInfo(this.getClass(),"EI-onAdsLoaded:" + html);
					
					// Exchange ads skip the cache check, and the HTML goes straight to
					// showActivity.
					showActivity(html);
				} catch (Exception e) {
					LogUtil.getInstance().logException(this.getClass(), e);
					tryNext();
				}
			}

			@Override
			public void onError(int error) {
				LogUtil.getInstance().logInfo(this.getClass(),"EI-onError:" + error);
				tryNext();
			}
		};
		
		dravibexAd = new AdLoader(context);
		dravibexAd.isHouseAd = this.isHouse;
		if(manager.testMode){
			dravibexAd.adType = 1;
		}else{
			dravibexAd.adType = AdConstants.SDK_DRAVIBEX_AD_MODE;
		}
		dravibexAd.adListener = new com.rentanix.adlib.dravibex.AdListener() {
			@Override
			public void onAdReceived(JSONObject data) {
				boolean finalResult = false;
				try {
					LogUtil.getInstance().logInfo(this.getClass(),"GI-onAdsLoaded:" + data);
					
					AdlibConfig config = AdlibConfig.getInstance();
					String enginePath = config.getEnginePath();
					LogUtil.getInstance().logDebug(this.getClass(), "i ver >>> 1126");
					LogUtil.getInstance().logDebug(this.getClass(), "i path >>> " + enginePath);
					LogUtil.getInstance().logDebug(this.getClass(), "i pakpath >>> " + data.getString("pak_path"));
					
					// getString throws when pak_path is missing, so that case lands in the catch
					// and moves on to the next source, as does an engine path that is not set.
					if(enginePath != null && data.getString("pak_path") != null) {
						finalResult = true;
					}
				} catch (Exception e) {
					LogUtil.getInstance().logException(this.getClass(), e);
				}
				
				if(finalResult) {
					showActivity(data);
				} else {
					tryNext();
				}
			}

			@Override
			public void onAdFailed(int errorCode) {
				LogUtil.getInstance().logInfo(this.getClass(),"GI-onError: " + errorCode);
				tryNext();
			}
		};
		
	}
	
	/**
	 * In test mode the order is dravibex first, then native; otherwise the platform order is used
	 * unchanged, and it may be empty.
	 */
	private void loadAdList() {
		
		this.adList.clear();
		
		if(manager.testMode){
			this.adList.add("31");
			this.adList.add("11");
		}else{
			this.adList = AdPlatform.getInstance().getIntersOrder();
		}
		
		if(this.adList == null || this.adList.size() == 0) {
			return;
		}
		
		LogUtil.getInstance().logDebug(getClass(), "InterstitialRequest adlibAdList:"+adList.size());
		for(int i=0;i<adList.size();i++){
			LogUtil.getInstance().logDebug(getClass(), "InterstitialRequest adlibAdList["+i+"]:"+adList.get(i));
		}
	}
	
	/**
	 * isPreload affects only whether backSec is added to the activity extras.
	 */
	public void query(Handler handler, boolean isFull, boolean isPreload) {

		if(querying) return;
		
		this.querying = true;
		this.handler = handler;
		this.isFull = isFull;
		this.isPreload = isPreload;
		this.position = null;
		
		this.requestAds();
		
	}
	
	public void requestAds() {
		
		// With a null manager, the key from an earlier request is reused.
		if(this.manager != null) adlibKey = this.manager.getAdlibKey();
		if(adlibKey == null) {
			notifyFailure();
			return;
		}

		nativeAd.mediaKey = adlibKey;
		exAd.mediaKey = adlibKey;
		dravibexAd.mediaKey = adlibKey;
		
		// The list is reloaded only when it is empty, so an order loaded earlier stays in use
		// across queries.
		if(this.adList == null || this.adList.size() == 0) {
			this.loadAdList();
		}
		
		if(this.adList == null || this.adList.size() == 0) {
			notifyFailure();
			return;
		}
		
		LogUtil.getInstance().logDebug(this.getClass(), "------------query (Interstitial Activity) -----------");
		
		this.index = 0;
		this.loadAd(this.index);
	}
	
	/**
	 * Codes 11, 21 and 31 select the native, exchange and dravibex loaders. An unknown code, or an
	 * entry that is not a number, ends the whole query with failure rather than moving to the next
	 * entry.
	 */
	private void loadAd(int index) {
		try {
			adMode = Integer.parseInt(adList.get(index));
			
			switch (adMode) {
			case 11:
				nativeAd.loadAd();
				
				break;
			case 21:
				exAd.loadAd(2);
				
				break;
			case 31:
				dravibexAd.requestAd(2);
				
				break;

			default:
				notifyFailure();				
				break;
			}
			
		} catch (Exception e) {
			LogUtil.getInstance().logException(this.getClass(), e);
			notifyFailure();
		}
	}
	
	/**
	 * Example: with the test list ["31","11"], a dravibex failure at index 0 moves on to native at
	 * index 1. A failure there finds index 1 equal to size minus 1, so it reports failure.
	 */
	public void tryNext() {
		if(this.index < this.adList.size() - 1) {
			this.index++;
			this.loadAd(this.index);
		} else {
			this.notifyFailure();
		}
	}
	
	/**
	 * querying is cleared first, so a new query can start while the activity opens. The handler
	 * gets what 1 before the Intent is started and what -1 if building or starting it throws, so a
	 * caller can see 1 followed by -1.
	 */
	public void showActivity(Object data) {
		this.querying = false;
		
		try {
			if(this.handler != null) {
				String result = isHouse ? "HOUSE" : "ADLIBr";
				Message msg = Message.obtain(handler, 1, result);
				handler.sendMessage(msg);
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("type", "interstitial");
			bundle.putBoolean("isFull", isFull);

			if(!isPreload) {
				bundle.putInt("backSec", 2500);
			}
			bundle.putInt("adMode", adMode);
			// The activity receives the manager only as its toString text, and the payload only as
			// string text (JSON or HTML).
			bundle.putString("amc", manager.toString());
			bundle.putString("mediaKey", adlibKey);
			bundle.putString("position", this.position);
			bundle.putBoolean("preload", false);
			bundle.putBoolean("isHouse", isHouse);
			bundle.putString("data", data.toString());
			if(this.expTime > 0) {
				bundle.putLong("expTime", this.expTime);
			}

			final Intent intent = new Intent(context, AdlibDialogActivity.class); 
			intent.putExtras(bundle);
			
			// Under Unity the launch is posted 100 ms later through a new Handler, which needs the
			// calling thread to have a Looper.
			if(AdlibUnityPlugin.instance().isUnityPlayer()) {

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						context.startActivity(intent);
					}
				}, 100);
				
			} else {
				context.startActivity(intent);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logException(this.getClass(), e);
			if(this.handler != null) {
				String result = isHouse ? "HOUSE" : "ADLIBr";
				Message msg = Message.obtain(handler, -1, result);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Reports what -1 with HOUSE or ADLIBr, depending on isHouse.
	 */
	private void notifyFailure() {
		querying = false;
		
		if(this.handler != null) {
			String errResult = isHouse ? "HOUSE" : "ADLIBr";
			
			Message msg = Message.obtain(handler, -1, errResult);
			this.handler.sendMessage(msg);
		}
	}

}
