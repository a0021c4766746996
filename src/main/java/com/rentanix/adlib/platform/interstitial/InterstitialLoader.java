/*
 * Preloads an interstitial ad without showing it: it walks an ordered list of source modes and
 * returns the first accepted payload to the caller's handler. query sets the media key on the
 * native, exchange and dravibex loaders and starts at index 0, and loadAd picks a loader by mode
 * code. Each loader's listener then calls sendResult on acceptance or tryNext on failure.
 * sendResult wraps the payload with its mode and the current time in milliseconds, and the
 * querying flag keeps a new query from starting until sendResult or notifyFailure clears it.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibConfig;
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
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Loads one interstitial ad by walking an ordered list of ad modes ("11" native, "21" exchange,
 * "31" dravibex) until one succeeds. Success is reported to the handler as what 1 with a JSON
 * result; total failure is what -1.
 */
public final class InterstitialLoader extends InterstitialBase {

	private Context context = null;
	private int index = 0;
	private String adlibKey = null;
	private AdlibManagerCore manager = null;
	private NativeAdLoader nativeAd = null;
	private ExAdLoader exAd = null;
	private AdLoader dravibexAd = null;
	private ArrayList<String> adList = null;
	
	/**
	 * Picks which order loadAdList builds; a pre-request never tries dravibex.
	 */
	private boolean preRequest = false;
	private boolean isHouse = false;
	private boolean querying = false;
	private int adMode = 0;
	private Handler handler = null;

	/**
	 * This constructor takes preRequest from isPre and always sets isHouse to false.
	 */
	public InterstitialLoader(Context context, AdlibManagerCore manager, boolean isPre) {
		adList = new ArrayList<String>();
		this.context = context;
		this.manager = manager;
		this.preRequest = isPre;
		this.isHouse = false;
		
		this.initAds();
	}
	
	/**
	 * This constructor always makes a house pre-request loader, with both flags true.
	 */
	public InterstitialLoader(Context context, AdlibManagerCore manager) {
		adList = new ArrayList<String>();
		this.context = context;
		this.manager = manager;
		this.preRequest = true;
		this.isHouse = true;
		
		this.initAds();
	}
	
	/**
	 * The loaders are built once and reused by every query; their listeners accept or reject
	 * payloads with the same rules as the activity loader.
	 */
	private void initAds() {
		this.index = 0;
		this.loadAdList();

		nativeAd = new NativeAdLoader(context);
		nativeAd.houseAd = this.isHouse;
		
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
				// Accepted only when the video file or image is already cached; anything else,
				// including a parse exception, goes to tryNext.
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
			    			NativeAdManager.getInstance().addMediaPlayer(mp);
			                
			    			FileInputStream fi = null;
			                try {
			                	fi = new FileInputStream(NativeAdManager.getInstance().getCachedFilePath(requestUrl));
			                	mp.setDataSource(fi.getFD());
			                	finalResult = true;
			                } catch (Exception e) {
			                	LogUtil.getInstance().logException(this.getClass(), e);
			    	        } finally {
			    	        	try { if(fi != null) fi.close(); } catch (Exception e) {}
			    	        }
			                NativeAdManager.getInstance().releaseMediaPlayer(mp);
			    		}
			    		
			    	} else {
			    		// A non-video item of another type throws ClassCastException here, which
			    		// the outer catch turns into tryNext.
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
					sendResult(ad);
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
		exAd.houseAd = this.isHouse;
		exAd.adType = AdConstants.SDK_EXCHANGE_AD_MODE;
		exAd.listener = new com.rentanix.adlib.exad.AdListener() {

			@Override
			public void onLoaded(String html, String bgColor) {
				try {
					LogUtil.getInstance().logInfo(this.getClass(),"EI-onAdsLoaded:" + html);
					
					sendResult(html);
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
					
					// A missing pak_path makes getString throw, so it falls into the catch and
					// then tryNext.
					if(enginePath != null && data.getString("pak_path") != null) {
						finalResult = true;
					}
				} catch (Exception e) {
					LogUtil.getInstance().logException(this.getClass(), e);
				}
				
				if(finalResult) {
					sendResult(data);
				} else {
					tryNext();
				}
			}

			@Override
			public void onAdFailed(int errorCode) {
				LogUtil.getInstance().logInfo(this.getClass(),"GI-onError:" + errorCode);
				tryNext();
			}

		};
		
	}
	
	/**
	 * Builds the mode order. A pre-request never includes "31": in test mode the list is only
	 * "11", and outside it "31" is removed from the platform order. Either way the list may end up
	 * empty, and query handles that.
	 */
	private void loadAdList() {
		
		this.adList.clear();
		
		if(preRequest){
			if(manager.testMode){
				this.adList.add("11");
			}else{
				// This replaces the list made in the constructor with a copy of the platform's
				// list, so the remove below leaves the platform's order as it was.
				this.adList = AdPlatform.getInstance().getIntersOrder();
				this.adList.remove("31");
			}
		}else{
			if(manager.testMode){
				this.adList.add("31");
				this.adList.add("11"); 
			}else{
				this.adList = AdPlatform.getInstance().getIntersOrder();
			}
		}
		if(this.adList == null || this.adList.size() == 0) {
			return;
		}
		LogUtil.getInstance().logDebug(getClass(), "InterstitialPreRequest adlibAdList:"+adList.size());
		for(int i=0;i<adList.size();i++){
			LogUtil.getInstance().logDebug(getClass(), "InterstitialPreRequest adlibAdList["+i+"]:"+adList.get(i));
		}
		
	}
	

	/**
	 * querying is set before the key check, but each early exit goes through notifyFailure, which
	 * clears it again.
	 */
	public void query(Handler handler) {
		if(querying) return;

		querying = true;
		this.handler = handler;
		LogUtil.getInstance().logDebug(this.getClass(), "------------query (Interstitial View) -----------");
		
		if(this.manager != null) adlibKey = this.manager.getAdlibKey();
		if(adlibKey == null) {
			notifyFailure();
			return;
		}

		nativeAd.mediaKey = adlibKey;
		exAd.mediaKey = adlibKey;
		dravibexAd.mediaKey = adlibKey;
		
		// The list is rebuilt only when it is empty, so an order built earlier is reused.
		if(this.adList == null || this.adList.size() == 0) {
			this.loadAdList();
		}
		
		if(this.adList == null || this.adList.size() == 0) {
			notifyFailure(); 
			return;
		}
		
		this.index = 0;
		this.loadAd(this.index);
	}
	
	/**
	 * Codes 11, 21 and 31 select the native, exchange and dravibex loaders. Unknown or non-numeric
	 * entries end the query with failure instead of moving on.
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
	 * Example: if the pre-request list is ["11","21"], a native failure at index 0 tries exchange
	 * at index 1, and a failure there reports what -1.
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
	 * With no handler it returns silently. Any exception from the JSON puts is swallowed, so the
	 * caller then gets no message for this query.
	 */
	public void sendResult(Object data) {
		querying = false;
		
		try {
			if(this.handler == null) return;
			
			JSONObject result = new JSONObject();
			result.put("adMode", adMode);
			result.put("adData", data);
			// adDate is the time of acceptance in milliseconds, taken from Date.getTime.
			result.put("adDate", new Date().getTime());
			
			Message msg = Message.obtain(handler, 1, result);
			handler.sendMessage(msg);
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * The failure object is the string ADLIBr whatever isHouse is.
	 */
	private void notifyFailure() {
		querying = false;
		
		if(this.handler != null) {
			Message msg = Message.obtain(handler, -1, "ADLIB" + "r");
			this.handler.sendMessage(msg);
		}
	}
}
