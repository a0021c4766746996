/*
 * Builds the parameter object for a native ad request and hands it to the shared NativeAdManager,
 * which makes the network call and reports back through the AdListener stored in those parameters.
 * A listener must be assigned before any request. loadAd and loadAdByType only pick the type and
 * product codes passed to requestAds. The constructor gives the manager the context it needs to
 * build requests.
 */
package com.rentanix.adlib.nativead;

import android.content.Context;
import android.util.Log;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public final class NativeAdLoader {
	private Context context = null;
	public String mediaKey = null;
	public AdListener listener = null;
	public int mode = 0; // 0: 일반, 1: 데모
	public boolean houseAd = false;
	
	public NativeAdLoader(Context context) {
		this(context, (byte) 0);
	}

	/**
	 * A null context leaves this loader without one and the manager's context unchanged; only the
	 * error is logged.
	 */
	private NativeAdLoader(Context context, byte reserved) {
		if (context == null) {
            Log.e("ADLIB_SDK", "Context cannot be null.");
            return;
		}
			
		this.context = context;
		this.mediaKey = null;
        
		NativeAdManager.getInstance().context = context;
	}

	/**
	 * 광고 요청
	 * @param type 1:Image, 2:Video, 3:All
	 * @param prod 광고 상품 코드 (4: 네이티브 인벤토리)
	 * @param n 광고갯수(데모 모드에서는 prod가 4인 경우에만 n개)
	 */
	public final void requestAds(int type, int prod, int n) {
		if (listener == null) {
			Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			return;
		}
		
		try {
			String url = AdPlatform.getInstance().adConfig.getNativeAdUrl();
			
			// Mode 1 takes the demo URL, falling back to a fixed address when the config has none;
			// any other mode keeps the normal URL.
			switch(mode) {
				case 0:
					url = AdPlatform.getInstance().adConfig.getNativeAdUrl();
					break;
				case 1:
					url = AdPlatform.getInstance().adConfig.getDemoNativeAdUrl();
					if (url == null) {
						url = "http://xad.adserver.example/ad/native/demo";
					}
					break;
				default:
					break;
			}
			
			JSONObject params = null;
			
			if(url != null && !url.equals("")) {
				params = new JSONObject();
				// The listener travels inside the JSON so the manager can cast it back when
				// results arrive.
				params.put("adListener", listener);
				params.put("url", url);
				params.put("mediaKey", this.mediaKey);
				params.put("type", type);
				params.put("prod", prod);
				
				// In demo mode only product 4 honours n; other products ask for 4, e.g. loadAd in
				// demo sends count 4 and the manager then picks one ad at random.
				if (this.mode == 1) {
					params.put("isDemo", true);
					if (prod == 4) {
						params.put("count", n);
					}
					else {
						params.put("count", 4);
					}
				}
				else {
					params.put("count", n);
				}
				
				params.put("isHouseAd", this.houseAd);
				
				LogUtil.getInstance().logDebug(getClass(), "isInitializedConfig() : " + AdPlatform.getInstance().isConfigInitialized(context, mediaKey));
				
				// Demo requests go ahead even when the config for this media key is not
				// initialized; normal requests fail with code 0.
				if (AdPlatform.getInstance().isConfigInitialized(context, mediaKey)) {
					NativeAdManager.getInstance().requestAd(params);
				}
				else {
					if (this.mode == 1) {
						NativeAdManager.getInstance().requestAd(params);
					}
					else {
						listener.onAdFailed(0);
					}
				}	
			}
			else {
				listener.onAdFailed(0);
			}
		} catch (Exception e) {
			listener.onAdFailed(100);	
			LogUtil.getInstance().logException(getClass(), e);
		}
	}
	
	/**
	 * 기본형 광고 요청. 광고 1개 요청
	 */
	public final void loadAd() {
		// Product 2 with count 1; type 3 allows image or video when video ads are enabled,
		// otherwise type 1 asks for images only.
		if (AdlibConfig.getInstance().videoAdEnabled) {
			requestAds(3, 2, 1);
		}
		else {
			requestAds(1, 2, 1);
		}
	}
	
	public final void loadAdByType(AdlibConfig.ContentType type, int count) {
		// Product 4 is the native inventory; VIDEO falls back to image type 1 when video is off,
		// and a null type matches no branch and sends nothing.
		if (type == AdlibConfig.ContentType.ALL) {
			if (AdlibConfig.getInstance().videoAdEnabled) {
		        requestAds(3, 4, count);
		    }
		    else {
		    	requestAds(1, 4, count);
		    }
		}
		else if (type == AdlibConfig.ContentType.VIDEO) {
			if (AdlibConfig.getInstance().videoAdEnabled) {
		        requestAds(2, 4, count);
		    }
		    else {
		    	requestAds(1, 4, count);
		    }
		}
		else if (type == AdlibConfig.ContentType.IMAGE) {
			requestAds(1, 4, count);
		}
	}
	
}
