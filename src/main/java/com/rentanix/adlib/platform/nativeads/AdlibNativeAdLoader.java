/*
 * Runs one native-ad request at a time and passes the result to a list listener, an image listener
 * or both. query sets a one-shot callback on the NativeAdLoader and starts a timeout. Each
 * prepared ad is wrapped and queued, and notifyEvent drains the queue when every announced ad has
 * answered, when a failure arrives, or when the timeout fires. The loading flag blocks new
 * queries, and only the first notifyEvent per query delivers.
 */
package com.rentanix.adlib.platform.nativeads;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adlib.AdlibConfig.ContentType;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.nativead.AdListener;
import com.rentanix.adlib.nativead.NativeAdLoader;
import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.nativead.aditem.AdItem;
import com.rentanix.adlib.nativead.aditem.ImageAdItem;
import com.rentanix.adlib.nativead.aditem.VideoAdItem;
import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public final class AdlibNativeAdLoader {
	
	private Context context;
	public String adlibKey;
	public NativeAdLoader nativeAdRequest;
	public AdlibManagerCore manager;
	
	public AdlibNativeAdListener listener = null;
	public AdlibNativeImageAdListener imageListener = null;
	public Queue<AdlibNativeItem> itemQueue = new LinkedList<AdlibNativeItem>();
	public boolean loading = false;
	public Handler timeoutHandler = null;
	public AdListener callback = null;
	
	public AdlibNativeAdLoader(Context context, AdlibManagerCore manager){
		this.context = context;
		this.manager = manager;
		this.nativeAdRequest = new NativeAdLoader(this.context);
		
		// In test mode the request uses mode 1; otherwise it uses the SDK's default native mode.
		if(this.manager.testMode){
			nativeAdRequest.mode = 1;
		}else nativeAdRequest.mode = AdConstants.SDK_NATIVE_AD_MODE;  
	}
	
	/**
	 * query to server (via nativeAdRequest)
	 * 
	 * @param ct ContentType
	 * @param cnt int
	 * @param timeout long (seconds)
	 * @param listener AdlibNativeAdListener
	 */
	
	public final void query(ContentType ct, int cnt, final long timeout, AdlibNativeAdListener listener){
		LogUtil.getInstance().logDebug(getClass(), "------------query native inventory-----------");

		// A call made while a query is running is dropped without storing its listener, so that
		// caller never hears back.
		if(loading)	
			return;
		
		loading = true;
		
		if(this.manager!=null)
			adlibKey = manager.getAdlibKey();
		
		nativeAdRequest.mediaKey = adlibKey;
		this.listener = listener;
		
		this.callback = new AdListener(){
			
			// onAdListLoaded sets adsCount, and receiveCount rises once for each prepared or empty
			// ad; delivery happens when the two match, so three announced ads are delivered on the
			// third reply.
			int adsCount = 0;
			int receiveCount = 0;
			boolean cancelled = false;
			
			@Override
			public void onAdLoaded(JSONObject jData) {
			}
			
			@Override
			public void onAdPrepared(JSONObject jData) {
				
				// After a failure or timeout, replies that still arrive are discarded and never
				// reach the queue.
				if(cancelled)
					return;
				
				receiveCount++;
				
				AdItem adItem = NativeAdManager.getInstance().parseAdItem(jData);
				
				LogUtil.getInstance().logInfo(getClass(), "NN-onAdsLoadedNi - " + 
						"receiveCnt : " + receiveCount + ", adsCnt : " + adsCount);
				
				AdlibNativeItem item = new AdlibNativeItem();
				item.adlibKey = adlibKey;
				item.adItem = adItem;
				
				if(adItem instanceof VideoAdItem){
					item.contentType = ContentType.VIDEO;
				}else if(adItem instanceof ImageAdItem){
					item.contentType = ContentType.IMAGE;
				}
				
				addItem(item);
				
				if(receiveCount == adsCount){
					notifyEvent();
				}
			}

			@Override
			public void onNoAd() {
				
				if(cancelled)
					return;
				
				receiveCount++;
				if(receiveCount == adsCount){
					notifyEvent();
				}
			}

			@Override
			public void onAdFailed(int errcode) {
				LogUtil.getInstance().logInfo(getClass(), "NN-onError:" +errcode);
				// Delivery ends the batch, so its late replies are ignored like after a timeout.
				if(!cancelled) {
					cancelled = true;
					notifyEvent();
				}
			}

			@Override
			public void onAdListLoaded(int cnt) {
				adsCount = cnt;
			}

			@Override
			public void onAdCacheFailed() {
				// This only marks the batch cancelled; the timeout runnable calls notifyEvent
				// itself.
				cancelled = true;
			}
			
		};
		
		nativeAdRequest.listener = callback;
		
		// If the request throws, the exception is only logged; loading stays true until the
		// timeout fires, which reports error 200 when nothing was queued.
		try {
			nativeAdRequest.loadAdByType(ct, cnt);
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
		
		// The Handler binds to the calling thread's Looper, so query must run on a thread that has
		// one.
		timeoutHandler = new Handler();
		// The timeout is given in seconds, so 5 becomes 5000 ms.
		long timeoutMillis = timeout * 1000;
		timeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				LogUtil.getInstance().logDebug(getClass(), "NN : timoout");
				// If delivery happened before this timer was posted, loading is already false and
				// the notifyEvent below delivers nothing.
				if(callback!=null)
					callback.onAdCacheFailed();
				notifyEvent();
			}
		}, timeoutMillis);
		
	}
	
	/**
	 * Queries one image item for the image listener.
	 *
	 * @param timeout long (seconds)
	 */
	public final void queryImage(long timeout, AdlibNativeImageAdListener listener){
		// This check comes before setting imageListener so that a running query keeps the image
		// listener it started with.
		if(loading)
			return;
		imageListener = listener;
		// The null list listener means only the image listener is told of the result.
		query(ContentType.IMAGE, 1, timeout, null);
	}

	/**
	 * Stops a running query and lets go of the listeners.
	 */
	public final void onDestroy(){
		// Removing the pending timeout and resetting loading lets a later query start; items
		// queued by the interrupted batch are dropped.
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler = null;
		}
		listener = null;
		imageListener = null;
		nativeAdRequest.listener = null;
		itemQueue.clear();
		loading = false;
	}

	private void notifyEvent(){
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler = null;
		}
		LogUtil.getInstance().logDebug(getClass(), "NN : notifyEvent");
		
		// Only the first call per query gets past this check, so the listeners hear once.
		if(loading){
			loading = false;
			// The image listener hears only the query that set it.
			AdlibNativeImageAdListener imageListener = this.imageListener;
			this.imageListener = null;
			if(itemQueue!=null && !itemQueue.isEmpty()){
				
				ArrayList<AdlibNativeItem> arr = new ArrayList<AdlibNativeItem>();
				// Items keep their arrival order, and the image listener receives the first of
				// them.
				while(!itemQueue.isEmpty()){
					arr.add(itemQueue.remove());
				}
				
				if(listener!=null)
					listener.onReceiveAd(arr);
				
				if(imageListener!=null)
					imageListener.onReceiveAd(arr.get(0));
				
				itemQueue.clear();
			}else{
				
				// An empty queue, whether from no ads, a failure or a timeout, is reported to both
				// listeners as code 200.
				if(listener!=null)
					listener.onError(200);
				
				if(imageListener!=null)
					imageListener.onError(200);
			}
		}
	}
	
	/**
	 * add new item 
	 * 
	 * @param item AdlibNativeItem
	 */
	
	private void addItem(AdlibNativeItem item){
		try {
			// The queue is recreated if it is null; any error while adding is ignored and the item
			// is lost.
			if(itemQueue == null)
				itemQueue = new LinkedList<AdlibNativeItem>();
			itemQueue.add(item);
		} catch(Exception e){}
	}
}
