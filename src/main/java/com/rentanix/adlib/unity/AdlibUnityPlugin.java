/*
 * Bridges a Unity game to the AdlibManager ad library on Android through one shared plugin object
 * whose static methods Unity calls. Initialize stores the activity at once and posts creation of
 * the manager to the UI thread. Every other call also posts its work to that thread, so it runs
 * after the creation queued before it, and it returns early if Initialize has not run. The
 * ShowBanner variants build an overlay layout holding one ad container bound to the manager, and
 * HideBanner removes it so a new banner can be shown. The interstitial calls pass a Handler whose
 * messages become UnitySendMessage calls to the object named through setCallbackHandlerName.
 */
package com.rentanix.adlib.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.util.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import org.json.JSONObject;

public class AdlibUnityPlugin {
	
	private static AdlibUnityPlugin instance;
	/**
	 * Lazily creates the single plugin on first call; every static method reaches its state
	 * through here, so fields set by one call are seen by the next.
	 */
	public static AdlibUnityPlugin instance() {
		if(null==instance)
			instance = new AdlibUnityPlugin();
		return instance;
	}
	
	private AdlibManager manager = null;
	private AdlibAdViewContainer bannerContainer = null;
	private LinearLayout layout = null;
	private Activity activity;
	/**
	 * Name of the Unity GameObject that receives UnitySendMessage callbacks; it stays null until
	 * setCallbackHandlerName is called.
	 */
	private String callbackName = null;
	/**
	 * Holds the adType of the most recent banner; HideBanner does not reset it.
	 */
	public String bannerSize = "";
	/**
	 * Static flag that Initialize sets to true; nothing shown here sets it back to false.
	 */
	private static boolean isUnityPlayer = false;
	
	public boolean isUnityPlayer(){
		return isUnityPlayer;
	}
	
	/**
	 * The activity is stored synchronously, before the posted runnable runs, so calls made right
	 * after Initialize pass their activity check and then find the manager, because their
	 * runnables are queued behind this one.
	 */
	public static void Initialize(final Activity activity, final String appId, final String usePlatforms) {
		isUnityPlayer = true;
		final AdlibUnityPlugin plugin = instance();
		plugin.activity = activity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					plugin.manager = new AdlibManager(appId);
					plugin.manager.onCreate(activity);
					// usePlatforms must be a JSON object whose keys are platform codes and whose
					// values are strings; invalid JSON skips every binding, with the error logged,
					// while the manager above has already been created.
					JSONObject json = new JSONObject(usePlatforms);
					// Each key is bound separately: a key whose value is not a string is skipped
					// silently and the remaining keys are still bound.
					Iterator<String> keys = json.keys();
					while(keys.hasNext()){
						try{
							String code = keys.next();
							String className = json.getString(code);
							AdlibConfig.getInstance().bindPlatform(code, className);
						}catch(Exception e){}
					}
				}catch(Exception e){
					LogUtil.getInstance().logException(this.getClass(), e);
				}
			}
		});
	}
	
	public static void setCallbackHandlerName(String name) {
		instance().callbackName = name;
	}
	
	/* BANNER Ad Control */
	
	public static void ShowBanner(final String adType, final boolean animate, final boolean onTop, final int offset) {
		// Offset is given in dp and converted with dpToPx; adType chooses the container size.
		// Requires Initialize to have set the activity, which the early return checks.
		final AdlibUnityPlugin plugin = instance();
		if(null==plugin.activity) return;
		plugin.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if(null==plugin.manager) return;
					// Only one banner at a time: a second call while bannerContainer is set does
					// nothing, and the new position, size and offset are ignored until HideBanner
					// runs.
					if(null!=plugin.bannerContainer) return;
					
					plugin.layout = new LinearLayout(plugin.activity);
					plugin.layout.setOrientation(LinearLayout.VERTICAL);
					// The layout fills the whole content area, so this gravity alone decides where
					// the container sits: at the top or bottom edge, centered horizontally.
					plugin.layout.setGravity((onTop?Gravity.TOP:Gravity.BOTTOM)|Gravity.CENTER_HORIZONTAL);
					if(onTop){
						// The offset becomes padding on the chosen edge, pushing the banner away
						// from it; for example, offset 10 at density 2.0 gives 20 px of top
						// padding.
						plugin.layout.setPadding(0, dpToPx(offset), 0, 0);
					}else{
						plugin.layout.setPadding(0, 0, 0, dpToPx(offset));
					}
					// addContentView lays the new full-size layout over the activity's existing
					// content instead of replacing it.
					plugin.activity.addContentView(plugin.layout, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					
					plugin.bannerContainer = new AdlibAdViewContainer(plugin.activity,animate);
					plugin.bannerSize = adType;
					
					// Only the exact string "BANNER" gets a full-width, 50 dp tall container; any
					// other value gets a fixed 320 by 50 dp box, which is 640 by 100 px at density
					// 2.0.
					if(adType.equals("BANNER")){
						plugin.bannerContainer.setLayoutParams(
								new LayoutParams( 
										ViewGroup.LayoutParams.MATCH_PARENT,
										dpToPx(50)) );
					}else{
						plugin.bannerContainer.setLayoutParams(
								new LayoutParams( dpToPx(320), dpToPx(50)) );
					}
					plugin.layout.addView(plugin.bannerContainer);
					// The container is added to the view tree before it is handed to the manager,
					// so the manager binds a container that is already attached.
					plugin.manager.bindAdsContainer(plugin.bannerContainer);
				}catch (Exception e){
					LogUtil.getInstance().logException(this.getClass(), e);
				}
			}
		});
	}
	
	/**
	 * Same as the four-argument ShowBanner, except that gravity "LEFT" or "RIGHT" (case-sensitive)
	 * pins the banner to that side, and any other value centers it.
	 */
	public static void ShowBanner(final String adType, final boolean animate, final boolean onTop, final int offset, final String gravity) {
		final AdlibUnityPlugin plugin = instance();
		if(null==plugin.activity) return;
		plugin.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if(null==plugin.manager) return;
					if(null!=plugin.bannerContainer) return;
					
					plugin.layout = new LinearLayout(plugin.activity);
					plugin.layout.setOrientation(LinearLayout.VERTICAL);
					if(gravity.equals("LEFT"))
						plugin.layout.setGravity((onTop?Gravity.TOP:Gravity.BOTTOM)|Gravity.LEFT);
					else if(gravity.equals("RIGHT"))
						plugin.layout.setGravity((onTop?Gravity.TOP:Gravity.BOTTOM)|Gravity.RIGHT);
					else
						plugin.layout.setGravity((onTop?Gravity.TOP:Gravity.BOTTOM)|Gravity.CENTER_HORIZONTAL);
					if(onTop){
						plugin.layout.setPadding(0, dpToPx(offset), 0, 0);
					}else{
						plugin.layout.setPadding(0, 0, 0, dpToPx(offset));
					}
					plugin.activity.addContentView(plugin.layout, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					
					plugin.bannerContainer = new AdlibAdViewContainer(plugin.activity,animate);
					plugin.bannerSize = adType;
					
					if(adType.equals("BANNER")){
						plugin.bannerContainer.setLayoutParams(
								new LayoutParams( 
										ViewGroup.LayoutParams.MATCH_PARENT,
										dpToPx(50)) );
					}else{
						plugin.bannerContainer.setLayoutParams(
								new LayoutParams( dpToPx(320), dpToPx(50)) );
					}
					plugin.layout.addView(plugin.bannerContainer);
					plugin.manager.bindAdsContainer(plugin.bannerContainer);
				}catch (Exception e){
					LogUtil.getInstance().logException(this.getClass(), e);
				}
			}
		});
	}
	
	/**
	 * Pixel variant: offset is applied as raw pixels with no density scaling, while the banner's
	 * own size still goes through dpToPx.
	 */
	public static void ShowBannerWithPixel(final String adType, final boolean animate, final boolean onTop, final int offset) {
		final AdlibUnityPlugin plugin = instance();
		if(null==plugin.activity) return;
		plugin.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if(null==plugin.manager) return;
					if(null!=plugin.bannerContainer) return;
					
					plugin.layout = new LinearLayout(plugin.activity);
					plugin.layout.setOrientation(LinearLayout.VERTICAL);
					plugin.layout.setGravity((onTop?Gravity.TOP:Gravity.BOTTOM)|Gravity.CENTER_HORIZONTAL);
					if(onTop){
						plugin.layout.setPadding(0, offset, 0, 0);
					}else{
						plugin.layout.setPadding(0, 0, 0, offset);
					}
					plugin.activity.addContentView(plugin.layout, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					
					plugin.bannerContainer = new AdlibAdViewContainer(plugin.activity,animate);
					plugin.bannerSize = adType;
					
					if(adType.equals("BANNER")){
						plugin.bannerContainer.setLayoutParams(
								new LayoutParams( 
										ViewGroup.LayoutParams.MATCH_PARENT,
										dpToPx(50)) );
					}else{
						plugin.bannerContainer.setLayoutParams(
								new LayoutParams( dpToPx(320), dpToPx(50)) );
					}
					plugin.layout.addView(plugin.bannerContainer);
					plugin.manager.bindAdsContainer(plugin.bannerContainer);
				}catch (Exception e){
					LogUtil.getInstance().logException(this.getClass(), e);
				}
			}
		});
	}
	
	/**
	 * Combines raw-pixel offset with the LEFT, RIGHT or centered gravity choice of the
	 * five-argument ShowBanner.
	 */
	public static void ShowBannerWithPixel(final String adType, final boolean animate, final boolean onTop, final int offset, final String gravity) {
		final AdlibUnityPlugin plugin = instance();
		if(null==plugin.activity) return;
		plugin.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if(null==plugin.manager) return;
					if(null!=plugin.bannerContainer) return;
					
					plugin.layout = new LinearLayout(plugin.activity);
					plugin.layout.setOrientation(LinearLayout.VERTICAL);
					if(gravity.equals("LEFT"))
						plugin.layout.setGravity((onTop?Gravity.TOP:Gravity.BOTTOM)|Gravity.LEFT);
					else if(gravity.equals("RIGHT"))
						plugin.layout.setGravity((onTop?Gravity.TOP:Gravity.BOTTOM)|Gravity.RIGHT);
					else
						plugin.layout.setGravity((onTop?Gravity.TOP:Gravity.BOTTOM)|Gravity.CENTER_HORIZONTAL);
					if(onTop){
						plugin.layout.setPadding(0, offset, 0, 0);
					}else{
						plugin.layout.setPadding(0, 0, 0, offset);
					}
					plugin.activity.addContentView(plugin.layout, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					
					plugin.bannerContainer = new AdlibAdViewContainer(plugin.activity,animate);
					plugin.bannerSize = adType;
					
					if(adType.equals("BANNER")){
						plugin.bannerContainer.setLayoutParams(
								new LayoutParams( 
										ViewGroup.LayoutParams.MATCH_PARENT,
										dpToPx(50)) );
					}else{
						plugin.bannerContainer.setLayoutParams(
								new LayoutParams( dpToPx(320), dpToPx(50)) );
					}
					plugin.layout.addView(plugin.bannerContainer);
					plugin.manager.bindAdsContainer(plugin.bannerContainer);
				}catch (Exception e){
					LogUtil.getInstance().logException(this.getClass(), e);
				}
			}
		});
	}
	
	public static void HideBanner() {
		final AdlibUnityPlugin plugin = instance();
		if(null==plugin.activity) return;
		plugin.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if(null==plugin.manager) return;
					// Returns when no banner is showing, so repeated HideBanner calls do nothing.
					if(null==plugin.bannerContainer) return;
					ViewGroup parent = (ViewGroup) plugin.layout.getParent();
					// Removing the outer layout also detaches the container inside it, so both
					// leave the screen in one step.
					if(null!=parent) parent.removeView(plugin.layout);
					// Any exception from here on is swallowed without logging, and then
					// bannerContainer keeps its value.
					plugin.manager.destroyAdsContainer();
					// Clearing bannerContainer is what lets the next ShowBanner call pass its
					// "already showing" guard; without it no banner could ever be shown again.
					plugin.bannerContainer = null;
				}catch(Exception e) { }
			}
		});
	}
	
	public static void LoadInterstitialAd() {
		final AdlibUnityPlugin plugin = instance();
		if(null==plugin.activity) return;
		plugin.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if(null==plugin.manager) return;
					
					plugin.manager.loadFullInterstitialAd(plugin.activity,
							new Handler() {
								@Override
								public void handleMessage(Message msg) {
									try{
										switch(msg.what) {
										case 1:
											// msg.obj is cast to String; an object of another type
											// throws here, and the surrounding catch drops that
											// callback silently.
											UnityPlayer.UnitySendMessage(plugin.callbackName, "OnReceivedInterstitialAd", (String)msg.obj);
											break;
										case -1:
											UnityPlayer.UnitySendMessage(plugin.callbackName, "OnFailedInterstitialAd", (String)msg.obj);
											break;
										// Java forbids duplicate case labels, so these two
										// constants differ from 1 and -1 and from each other.
										// Codes not listed send nothing to Unity.
										case AdlibManagerCore.INTERSTITIAL_FAILED:
											UnityPlayer.UnitySendMessage(plugin.callbackName, "OnFailedToReceiveInterstitialAd", "");
											break;	
										case AdlibManagerCore.INTERSTITIAL_CLOSED:
											UnityPlayer.UnitySendMessage(plugin.callbackName, "OnClosedInterstitialAd", "");
											break;
										}
									}catch(Exception e){}
								}
							}
							);
				}catch (Exception e){
					LogUtil.getInstance().logException(this.getClass(), e);
				}
			}
		});
	}

	public static void Pause() {
		final AdlibUnityPlugin plugin = instance();
		if(null==plugin.activity) return;
		plugin.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if(null==plugin.manager) return;
					// Forwards the activity's pause to the manager; like every other wrapper, it
					// does nothing before Initialize has created the manager.
					plugin.manager.onPause(plugin.activity);
				}catch (Exception e){
					LogUtil.getInstance().logException(this.getClass(), e);
				}
			}
		});
	}
	
	public static void Resume() {
		final AdlibUnityPlugin plugin = instance();
		if(null==plugin.activity) return;
		plugin.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if(null==plugin.manager) return;
					plugin.manager.onResume(plugin.activity);
				}catch (Exception e){
					LogUtil.getInstance().logException(this.getClass(), e);
				}
			}
		});
	}
	

	/**
	 * Scales dp by the screen density and adds 0.5 before truncating, which rounds positive
	 * results to the nearest pixel: 50 dp at density 1.5 gives 75.5 and so 75 px, and 5 dp gives
	 * 8.0 and so 8 px. The activity must already be set by Initialize.
	 */
	public static int dpToPx(int dp) {
		return (int)(dp * instance().activity.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	public static void RequestInterstitial() {
		final AdlibUnityPlugin plugin = instance();
		if(null==plugin.activity) return;
		plugin.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if(null==plugin.manager) return;
					// Passes no Handler, so this call sends no callback to Unity; results of
					// showing arrive through the Handler that ShowInterstitial passes.
					plugin.manager.requestInterstitial();
				}catch (Exception e){
					LogUtil.getInstance().logException(this.getClass(), e);
				}
			}
		});
	}

	public static void ShowInterstitial() {
		final AdlibUnityPlugin plugin = instance();
		if(null==plugin.activity) return;
		plugin.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if(null==plugin.manager) return;
					
					// Every message sent from this Handler carries an empty string; other message
					// codes are ignored.
					plugin.manager.showInterstitial(
							new Handler() {
								@Override
								public void handleMessage(Message msg) {
									try{
										switch(msg.what) {
										case 1:
											UnityPlayer.UnitySendMessage(plugin.callbackName, "OnReceivedPreInterstitialAd", "");
											break;
										case AdlibManagerCore.INTERSTITIAL_CLOSED:
											UnityPlayer.UnitySendMessage(plugin.callbackName, "OnClosedPreInterstitialAd", "");
											break;
										case -1:
											UnityPlayer.UnitySendMessage(plugin.callbackName, "OnFailedPreInterstitialAd", "");
											break;
										case AdlibManagerCore.INTERSTITIAL_SHOWED:
											UnityPlayer.UnitySendMessage(plugin.callbackName, "OnShowedPreInterstitialAd", "");
											break;
										}
									}catch (Exception e){}
								}
							}
							);
				}catch (Exception e){
					LogUtil.getInstance().logException(this.getClass(), e);
				}
			}
		});
	}
	
	public static void setAdlibTestMode(final boolean isTestMode) {
		final AdlibUnityPlugin plugin = instance();
		// Posted to the UI thread like the other entry points, so it runs after the manager that
		// Initialize posted before it has been created.
		if(null==plugin.activity) return;
		plugin.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(null==plugin.manager) return;
				
				// Unlike the other UI-thread bodies, this one has no try/catch, so an exception
				// from the manager is neither caught nor logged.
				plugin.manager.setAdlibTestMode(isTestMode);
			}
		});
	}

	
}
