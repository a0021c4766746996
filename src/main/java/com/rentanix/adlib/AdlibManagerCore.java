/*
 * Rotates banner ads from several ad platforms through one container view and reports results to
 * the host app's handlers. onCreate sets up process-wide state on the shared AdPlatform once, for
 * the first manager: gateway URL, device identifier, GAID, user agent, image loader and carrier
 * data. It then hands off to the subclass's startAdsLoading. A PollingThread wakes every two
 * seconds and calls requestAds and pollNextPlatform; the latter picks the next PlatformItem in
 * turn and posts its numeric key to messageHandler, so requestPlatform runs on the looper of the
 * thread that built this object. requestPlatform finds or builds a SubAdlibAdViewCore and gives it
 * a per-request Handler whose -1/0/1/2 messages swap views in adContainer and update activeKey,
 * requestedKey and nextRequestTime.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.rentanix.adlib.dlg.AdlibDialogAd;
import com.rentanix.adlib.dlg.DialogManager;
import com.rentanix.adlib.exad.ExAdCache;
import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.GaidTask;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.platform.nativeads.AdlibNativeAdLoader;
import com.rentanix.adlib.report.ImpressionReporter;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public abstract class AdlibManagerCore {

	/**
	 * Result codes sent to adsHandler as msg.what, with msg.obj holding the platform name or
	 * "ADLIB"; callbackHandler receives the same codes as empty messages.
	 */
	public static final int DID_ERROR = -1;
	public static final int DID_SUCCEED = 1;
	public static final int DID_CLICK = 2;
	
	/**
	 * The failure branch of the view handler increments it and compares it with the size of this
	 * manager's platform list; reaching it reports BANNER_FAILED and resets it to zero.
	 */
	public int completedCount = 0;
	
	/**
	 * Sent to adsHandler once consecutive failures reach the size of the platforms list.
	 */
	public static final int BANNER_FAILED = -2;
	public static final int INTERSTITIAL_FAILED = 8526;
	public static final int INTERSTITIAL_CLOSED = 8527;
	public static final int INTERSTITIAL_SHOWED = 8528;
	public static final int POP_SHOWED = 8625;
	public static final int POP_CLOSED = 8626;
	
	protected Context context = null;
	protected String adlibKey;
	/**
	 * Guards startConfigTimer; stopConfigTimer does not clear it, so the config timer cannot be
	 * started again on the same manager.
	 */
	private boolean configTimerStarted = false;

	private Timer configTimer = null;
	
	public static enum AdlibAnimationType {
		NONE,
		SLIDE_LEFT_TO_RIGHT,
		SLIDE_RIGHT_TO_LEFT,
		ROTATE
	}
	
	public AdlibAnimationType animationType = AdlibAnimationType.NONE;
	
	public boolean testMode = false;

	protected Handler primaryHandler = null;
	protected Handler secondaryHandler = null;
	/**
	 * "-100" means no platform is on display; activeKey is the key whose view is shown, and
	 * destroyAdsContainer puts both keys back to "-100".
	 */
	protected String activeKey = "-100"; 	
	/**
	 * Key most recently queried; the view handler drops success and ready messages from any other
	 * key, so late replies from earlier requests are ignored.
	 */
	protected String requestedKey = "-100";
	
	protected AdlibAdViewContainer adContainer = null;
	/**
	 * When nonzero, scheduleNextRequest uses this interval instead of the delay of the last picked
	 * platform.
	 */
	protected int refreshSeconds = 0;
	
	/**
	 * Index of the next entry of platforms to request; pollNextPlatform wraps it to 0 after the
	 * last one.
	 */
	protected int platformIndex = 0;
	/**
	 * Epoch milliseconds before which pollNextPlatform does nothing; 0 makes the next poll act at
	 * once.
	 */
	protected long nextRequestTime = 0L;
	/**
	 * Delay in milliseconds of the platform most recently picked, used by scheduleNextRequest when
	 * refreshSeconds is 0.
	 */
	protected long currentDelayMs = 0L;
	
	protected boolean loaded = false;
	/**
	 * Rotation order; completedCount is compared with its size to detect a full round of failures.
	 */
	protected ArrayList<PlatformItem> platforms = new ArrayList<PlatformItem>();
	protected ArrayList<String> platformKeys = new ArrayList<String>();
	protected int pendingCode = -1;
	protected boolean active = false;
	/**
	 * Every sub view created by either lookup, so pause, resume and destroy reach all of them;
	 * subViewsByKey indexes only those built by findOrCreateByKey.
	 */
	protected ArrayList<SubAdlibAdViewCore> subViews = new ArrayList<SubAdlibAdViewCore>();
	
	protected Hashtable<String,SubAdlibAdViewCore> subViewsByKey = new Hashtable<String,SubAdlibAdViewCore>();

	protected Handler callbackHandler = null;
	protected Handler adsHandler = null;
	protected AdlibManager.AdlibVersionCheckingListener versionListener;
	
	protected boolean autoRefresh = true;
	protected boolean visible = false;
	protected boolean loading = false;
	
	protected int timeoutSeconds = 600;
	
	protected JSONObject cachedAd = null;
	
	protected Timer interstitialTimer = null;
	protected TimerTask interstitialTask = null;
	
	protected long interstitialTimestamp = 0L;
	
	protected JSONObject cachedDialogAd = null;
	
	protected Timer dialogTimer = null;
	protected TimerTask dialogTask = null;
	protected long dialogTimestamp = 0L;
	
	protected Timer dynamicTimer = null;
	protected TimerTask dynamicTask = null;
	protected long dynamicTimestamp = 0L;
	
	protected int dynamicWidth = 0;
	protected int dynamicHeight = 0;
	protected int dynamicInterval = 0;
	
	protected Handler timerHandler = null;

	protected boolean dismissed = false;
	
	protected boolean versionDelivered = false;
	
	protected String errorMessage = null;
	
	protected AdlibDialogAd dialogAd = null;
	
	protected AdlibNativeAdLoader nativeAd = null;
	
	/**
	 * One entry of the rotation: platformKey must be an integer string because pollNextPlatform
	 * passes it through Integer.parseInt, and delaySeconds becomes the wait before the next pick.
	 */
	public final class PlatformItem {
		
		public String platformKey = "";
		public int delaySeconds = 0;
		
		protected PlatformItem() {
			
		}
	}
	
	/**
	 * Runs on the Timer's own thread and only posts a what=0 message, so the handler's work
	 * happens on that handler's looper thread instead.
	 */
	final class DelayedMessageTask extends TimerTask {
        protected Handler sender;
        
        public DelayedMessageTask(Handler sender) {
            this.sender = sender;
        }
        
        @Override
        public final void run() {
        	Message m = Message.obtain(sender, 0, 0);
        	sender.sendMessage(m);
        }
    }
	
	/**
	 * Read by onCreate and passed to AdlibConfig.initialize, so it only takes effect when set
	 * before onCreate.
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public abstract void setAdlibKey(String adlibKey);
	
	public String getAdlibKey() {
		return adlibKey;
	}
	
	
	/**
	 * Everything runs under this manager's lock, and any exception is logged rather than thrown to
	 * the caller.
	 */
	public void onCreate(Context context) {
		
		try {
			synchronized(AdlibManagerCore.this) {
				
				this.context = context;
				
				AdlibConfig.getInstance().context = context;
				
				AdPlatform platform = AdPlatform.getInstance();
				boolean isEnabled = this.enabled;
				
				// A GAID saved earlier is restored first so it is available before the GaidTask
				// below finishes.
				String savedGaid = platform.getPrefString(this.context, "gaid");
				if (savedGaid != null && !savedGaid.equals("")) {
					platform.gaid = savedGaid;
				}
				
				// platform-wide setup runs only for the first manager
				if (platform.manager == null) {
					// Later managers skip the whole block and go straight to the key check and
					// startAdsLoading.
					platform.manager = this;
					platform.initialized = true;
					
					if (context != null) {
						try {
							// metaData is null when the manifest declares none; the getString and
							// getBoolean calls then throw, the inner catches swallow it and the
							// platform fields keep their previous values.
							Bundle metaData = context.getPackageManager()
									.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
							try {
								// The two-argument Bundle.getString exists only from API 12, which
								// is why NoSuchMethodError is caught separately.
								platform.gatewayUrl = metaData.getString("ADLIB_GW_URL", AdConstants.CONFIG_URL);
								LogUtil.getInstance().logInfo(platform.getClass(), "ADLIB_GW_URL : " + platform.gatewayUrl);
							} catch (NoSuchMethodError e) {
							} catch (Exception e) {
							}
							try {
								platform.gaidGathering = metaData.getBoolean("ADLIB_GAID_GATHERING", true);
								LogUtil.getInstance().logInfo(platform.getClass(), "ADLIB_GAID_GATHERING : " + platform.gaidGathering);
							} catch (NoSuchMethodError e) {
							} catch (Exception e) {
							}
						} catch (Exception e) {
						}
					}
					
					DialogManager.getInstance().prepare();
					
					// featuresStarted keeps identifier and config loading to once per process even
					// if the manager slot is filled again.
					if (!platform.featuresStarted) {
						platform.featuresStarted = true;
						
						DeviceIdentifier deviceId = DeviceIdentifier.getInstance();
						// Looks up the identifier in order: uuid.dat when it holds exactly 32
						// characters (the length of a hex MD5), then the "randomUUID" preference,
						// then a new random UUID hashed with md5. The break skips both the
						// generation and the rewrite of the file. A missing file makes readFile
						// fail or return null, and the catch falls through to the preference.
						loadUuid: {
							if (deviceId.uuid == null) {
								String dataDir = AdlibConfig.getInstance().getDataDirectory();
								if (dataDir != null) {
									String uuidPath = dataDir + "/uuid.dat";
									try {
										// reuse the identifier stored on disk when it is valid
										String storedUuid = AdlibConfig.getInstance().readFile(uuidPath);
										LogUtil.getInstance().logDebug(null, "opendUdidValue : " + storedUuid);
										if (storedUuid.length() == 32) {
											deviceId.uuid = storedUuid;
											break loadUuid;
										}
									} catch (Exception e) {
									}
								}
								deviceId.uuid = AdPlatform.getInstance().getPrefString(context, "randomUUID");
								if (deviceId.uuid == null || deviceId.uuid.equals("")) {
									String newUuid = UUID.randomUUID().toString();
									deviceId.uuid = DeviceIdentifier.md5(newUuid);
									LogUtil.getInstance().logDebug(null, "randomUUIDNew : " + newUuid);
									LogUtil.getInstance().logDebug(null, "randomUUIDNew Md5 : " + deviceId.uuid);
									AdPlatform.getInstance().putPrefString(context, "randomUUID", deviceId.uuid);
								}
								// Writes the chosen value back so the file and the preference
								// agree on the next start.
								if (dataDir != null) {
									String uuidPath = dataDir + "/uuid.dat";
									AdlibConfig.getInstance().writeFile(uuidPath, deviceId.uuid);
								}
							}
							LogUtil.getInstance().logDebug(null, "randomUUID : " + deviceId.uuid);
						}
						platform.udid = deviceId.uuid;
						
						// GaidTask fills the GAID asynchronously; with gathering off the local
						// identifier stands in for it.
						if (platform.gaidGathering) {
							String uuid = DeviceIdentifier.getInstance().uuid;
							LogUtil.getInstance().logDebug(platform.getClass(), uuid);
							new GaidTask(platform, context).execute();
						} else {
							platform.gaid = DeviceIdentifier.getInstance().uuid;
						}
						
						AdlibConfig.getInstance().loadInBackground(context);
						AdlibConfig.getInstance().initialize(context, isEnabled);
					}
					
					try {
						if (context != null && platform.userAgent == null) {
							// API 17 added the static default user agent; older builds read it
							// from a temporary WebView that is destroyed straight away.
							if (Build.VERSION.SDK_INT >= 17) {
								platform.userAgent = WebSettings.getDefaultUserAgent(context);
							} else {
								WebView webView = new WebView(context);
								platform.userAgent = webView.getSettings().getUserAgentString();
								webView.destroy();
							}
						}
					} catch (Exception e) {
						LogUtil.getInstance().logException(platform.getClass(), e);
					}
					
					try {
						// The image loader is a process singleton, so it is initialised once; the
						// disk cache goes under the storage path's "/image" folder, falling back
						// to the library's cache directory when the folder cannot be made.
						if (context != null && !ImageLoader.getInstance().isInited()) {
							File cacheDir;
							try {
								String imagePath = AdPlatform.getStoragePath(context) + "/image";
								cacheDir = new File(imagePath);
								if (!cacheDir.exists()) {
									cacheDir.mkdirs();
								}
								if (!cacheDir.exists()) {
									cacheDir = StorageUtils.getCacheDirectory(context, true);
								}
							} catch (Exception e) {
								cacheDir = StorageUtils.getCacheDirectory(context, true);
							}
							DisplayImageOptions options = new DisplayImageOptions.Builder()
									.cacheInMemory(true)
									.cacheOnDisk(true)
									.build();
							ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(context)
									.defaultDisplayImageOptions(options)
									.diskCache(new UnlimitedDiskCache(cacheDir))
									.build();
							ImageLoader.getInstance().init(imageConfig);
						}
					} catch (Exception e) {
						LogUtil.getInstance().logException(platform.getClass(), e);
					}
					
					try {
						TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						platform.networkOperator = telephony.getNetworkOperatorName();
						LogUtil.getInstance().logDebug(platform.getClass(), "getNETWORKCountryIso:" + telephony.getNetworkCountryIso());
						LogUtil.getInstance().logDebug(platform.getClass(), "getSimCountryIso:" + telephony.getSimCountryIso());
						// A null SIM country makes equals throw, and the empty catch then leaves
						// the number unset.
						if (telephony.getSimCountryIso().equals("kr")) {
							platform.phoneNumber = telephony.getLine1Number();
							LogUtil.getInstance().logDebug(platform.getClass(), "phoneNumber:" + platform.phoneNumber);
							// normalize to the international +82 form
							if (platform.phoneNumber != null && !platform.phoneNumber.startsWith("+82")) {
								// Example: "01012345678" becomes "+821012345678", and "1012345678"
								// also becomes "+821012345678".
								if (platform.phoneNumber.startsWith("0")) {
									platform.phoneNumber = "+82" + platform.phoneNumber.substring(1);
								} else {
									platform.phoneNumber = "+82" + platform.phoneNumber;
								}
							}
						}
					} catch (Exception e) {
					}
				}
				
				// With no key set, ad loading is skipped and only the shared setup above has run.
				if (this.adlibKey == null) return;
				
				this.startAdsLoading(context);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(this.getClass(), e);
		}
		
	}
	
	protected abstract void startAdsLoading(Context context);

	public abstract void onResume(Context context);
	
	public abstract void onResume(Context context, Handler handler);

	public abstract void onPause(Context context);	

	public abstract void onDestroy(Context context);	

	protected abstract void requestAds();	

	protected abstract void onContainerAttached();

	protected boolean enabled = true;
	
	/**
	 * The first check fires when the stored config reaches CONFIG_MAX_AGE, then repeats every
	 * CONFIG_MAX_AGE. For example, with a max age of 10,000 ms and a config saved 3,000 ms ago,
	 * the first check runs after 7,000 ms; if it is already older, it runs at once. The Handler
	 * binds to the calling thread's looper; on a thread without one its constructor throws, the
	 * catch swallows it and configTimerStarted stays false.
	 */
	public final void startConfigTimer() {
		try {
			if (!configTimerStarted) {
				if (context != null) {
					long timestamp = AdPlatform.getInstance().getPrefLong(context, "config_data_utime", this.adlibKey);
					long ct = (new Date()).getTime();
					long schedule = AdPlatform.CONFIG_MAX_AGE;
					if (timestamp != 0) {
						schedule = AdPlatform.CONFIG_MAX_AGE - (ct - timestamp);
						if (schedule < 0) {
							schedule = 0;
						}
					}

					Handler timerHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							AdPlatform.getInstance().checkConfig(context, adlibKey, AdlibManagerCore.this);
						}
					};
					
					if (configTimer != null) {
						configTimer.cancel();
					}
					
					configTimer = new Timer();
					configTimer.schedule(new DelayedMessageTask(timerHandler), schedule, AdPlatform.CONFIG_MAX_AGE);
				}
				configTimerStarted = true;
			}
		} catch (Exception e) {
			// ignore
		}
	}	

	/**
	 * Only cancels the timer; configTimerStarted stays true.
	 */
	public final void stopConfigTimer() {
		if (configTimer != null) {
			configTimer.cancel();
			configTimer.purge();
			configTimer = null;
		}
	}
	
	/**
	 * Puts a zero-sized, GONE SurfaceView at index 0 of the Activity content view unless a
	 * SurfaceView is already first. A non-Activity context makes the cast throw, which is logged
	 * and ignored.
	 */
	protected final void addKeepAliveSurface() {
		try {
			ViewGroup rootView = (ViewGroup)((Activity)context).findViewById(android.R.id.content);
			if (rootView == null) return;
			
			LogUtil.getInstance().dumpViewTree(rootView, "rootView");
			
			View cv = rootView.getChildAt(0);
	
			if (!(cv instanceof SurfaceView)) {
				SurfaceView sv = new SurfaceView(context);
				ViewGroup.LayoutParams slp = new ViewGroup.LayoutParams(0,0);
				sv.setLayoutParams(slp);
				sv.setVisibility(View.GONE);
				rootView.addView(sv, 0);
			}
		
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(this.getClass(), e);
		}
	}

	/** Takes out the hidden SurfaceView that addKeepAliveSurface put first in the content view. */
	protected final void removeKeepAliveSurface() {
		try {
			ViewGroup rootView = (ViewGroup)((Activity)context).findViewById(android.R.id.content);
			// Removes whatever SurfaceView is first in the content view, whether or not this class
			// added it.
			if (rootView != null && rootView.getChildAt(0) instanceof SurfaceView) {
				rootView.removeViewAt(0);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(this.getClass(), e);
		}
	}

	public void setAdlibTestMode(boolean testMode) {
		this.testMode = testMode;
	}	
	
	public void onPlatformChanged(String key) {}
	
	protected PollingThread pollThread;
	
	protected boolean stopped = false;
	
	private int failureCount = 0;
	
	/**
	 * msg.what carries the platform key as an int, turned back into a string; the handler belongs
	 * to the constructing thread, so requestPlatform runs there and not on PollingThread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String key = Integer.toString(msg.what);
			requestPlatform(key);
		}
	};
	
	/**
	 * For banner keys "7" and "711" the scheduled time is kept; for others it is zeroed so the
	 * next poll requests at once. Interrupting the thread ends its loop.
	 */
	public final void stopPolling() {
		try {
			if (this.activeKey.equals("7")
					|| this.activeKey.equals("711")) {
				
			} else {
				this.nextRequestTime = 0;
			}
		} catch (Exception e) {
			this.nextRequestTime = 0;
		}
		if (this.pollThread != null) {
			this.pollThread.interrupt();
			this.pollThread = null;
		}
	}

	public final void pauseSubViews() {
		int cnt = this.subViews.size();
		for (int i=0;i<cnt;i++) {
			this.subViews.get(i).onPause();
		}
	}
	
	public final void resumeSubViews() {
		int cnt = this.subViews.size();
		for (int i=0;i<cnt;i++) {
			this.subViews.get(i).onResume();
		}
	}
	
	/**
	 * Detaches and empties the container, destroys every sub view and resets rotation state, so a
	 * later container starts from the first platform with nothing marked active.
	 */
	public void destroyAdsContainer() {
		if (this.adContainer != null) {
			this.stopPolling();
			ViewGroup parent = (ViewGroup) this.adContainer.getParent();
			if (parent != null) {
				parent.removeView(this.adContainer);
			}
			AdlibAdViewContainer adv = this.adContainer;
			int count = adv.subAdViews.size();
			if (count > 0) {
				for (int i=0;i<count;i++) {
					adv.subAdViews.get(i).clearAdView();
				}
			}
			adv.removeAllViews();
			adv.subAdViews.clear();
			this.adContainer = null;
		}
		
		int cnt = this.subViews.size();
		for (int i=0;i<cnt;i++) {
			SubAdlibAdViewCore v = this.subViews.get(i);
			if (v.active) {
				ViewGroup parent = (ViewGroup) v.getParent();
				if (parent != null) {
					parent.removeView(v);
				}
				v.active = false;
			}
			
			v.onDestroy();
		}
		this.subViews.clear();
		this.subViewsByKey.clear();

		this.activeKey = "-100"; 	
		this.requestedKey = "-100";
		this.platformIndex = 0;
		this.nextRequestTime = 0;
		this.currentDelayMs = 0;
	}
	
	/**
	 * Reuses a sub view whose class name matches; otherwise builds one by reflection through a
	 * (Context) constructor. Any reflection failure prints a trace and returns null, which
	 * requestPlatform treats as "try again next poll".
	 */
	private SubAdlibAdViewCore findOrCreateByClass(String adPlatform) {
		SubAdlibAdViewCore target = null;
	  	int cnt = this.subViews.size();
	  	for (int i=0;i<cnt;i++) {
	  		SubAdlibAdViewCore existing = this.subViews.get(i);
	  		if (existing.getClass().getName().equals(adPlatform)) {
	  			return existing;
	  		}
	  	}
	  	try {
	  		Class<?> clazz = Class.forName(adPlatform);
	  		target = (SubAdlibAdViewCore) (clazz.getConstructor(Context.class).newInstance(this.context));
	  		this.subViews.add(target);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return target;
	}
	
	/**
	 * Results are cached per key: "7" builds a banner with flag false, "711" one with flag true,
	 * and "-1" an empty view whose query does nothing.
	 */
	private SubAdlibAdViewCore findOrCreateByKey(String key) {
		SubAdlibAdViewCore target = null;

		if (this.subViewsByKey.containsKey(key)) {
			return this.subViewsByKey.get(key);
		}
	  	try {
	  		if (key.equals("7")) {
	  			target = new AdlibAdBanner(this.context, this, false);
	  		}
	  		if (key.equals("711")) {
	  			target = new AdlibAdBanner(this.context, this, true);
	  		} else if (key.equals("-1")) {
	  			target = new SubAdlibAdViewCore(this.context) {
					@Override
					public final void query() { }
				};
	  		}
	  		this.subViewsByKey.put(key, target);
	  		this.subViews.add(target);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return target;
	}
	
	public final void resetNextRequest() {
		nextRequestTime = 0;
	}

	/**
	 * Example: refreshSeconds 30 sets the next request to now + 30,000 ms; with 0 it uses
	 * currentDelayMs from the last picked platform.
	 */
	public final void scheduleNextRequest() {
		long ct = (new Date()).getTime();
		
		if (this.refreshSeconds != 0) {
			nextRequestTime = ct + 1000 * refreshSeconds;
		} else {
			
			nextRequestTime = ct + currentDelayMs;
		}
	}

	/**
	 * A non-Activity context leaves the container unchanged and skips onContainerAttached.
	 */
	public void setAdsContainer(int containerId) {
		synchronized(AdlibManagerCore.this) {
			if (context == null) {
	        	return;
			}
			
			addKeepAliveSurface();
	        
		    if (context instanceof Activity) {
		    	this.adContainer = (AdlibAdViewContainer)((Activity)context).findViewById(containerId);
		    	onContainerAttached();
			}
		}
	}
	
	/**
	 * Unlike bindAdsContainer, this does not call onContainerAttached.
	 */
	public final void setContainer(AdlibAdViewContainer container) {
		if (container == null) {
			return;
		}
		
		addKeepAliveSurface();
        
		this.adContainer = container;
	}
	
	public void bindAdsContainer(AdlibAdViewContainer container) {
		if (container == null) {
			return;
		}
		
		addKeepAliveSurface();
        
		this.adContainer = container;
		onContainerAttached();
	}
	
	public final void setRefreshSeconds(int seconds) {
		refreshSeconds = seconds;
	}
	
	public final void clearRequestDelay() {
		nextRequestTime = 0;
	}
	
	public void setAdsHandler(Handler handler) {
		this.adsHandler = handler;
	}
	
	/**
	 * A key already on display is skipped except "7" and "711", which are queried again each time.
	 * An empty class name or a failed lookup zeroes nextRequestTime so the next poll moves on at
	 * once.
	 */
	private void requestPlatform(String key) {
		if (!key.equals(activeKey) || key.equals("7") || key.equals("711")) {
			final String platformKey = key;
			String adPlatform = AdlibConfig.getInstance().getPlatformClass(key);
			if (adPlatform.equals("")) {
				nextRequestTime = 0;
				return;
			}
			SubAdlibAdViewCore subView;
			// These four keys are looked up by key; all others by platform class name, so keys
			// sharing a class share one view.
			if (!key.equals("7")
					&& !key.equals("77")
					&& !key.equals("-1")
					&& !key.equals("711")) {
				subView = findOrCreateByClass(adPlatform);
			} else {
				subView = findOrCreateByKey(key);
			}
			if (subView == null) {
				nextRequestTime = 0;
				return;
			}
			subView.setAdlibKey(getAdlibKey());
			subView.setPlatformName(AdlibConfig.getInstance().getPlatformName(key));
			
			// Each request gets its own handler capturing this key and view, so replies identify
			// their source without extra fields.
			final SubAdlibAdViewCore adView = subView;
			try {
				Handler viewHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						// Failure: hides and clears the view only if it is not the one on display.
						// Listeners are notified, and the counter is bumped to detect that
						// every platform in the list has failed.
						case -1:
							try {
								AdlibAdViewContainer container = adContainer;
								if (!container.tag.equals(platformKey)) {
									adView.setVisibility(View.GONE);
									if (container.tag.equals("-100") && platformKey.equals("7")) {
										try {
											AdlibAdBanner banner = (AdlibAdBanner) adView;
											banner.resetAdViews();
										} catch (Exception clsE) {
											adView.clearAdView();
										}
									} else {
										adView.clearAdView();
									}
								}
							} catch (Exception e) {
							}
							
							// report the failure to the listeners
							if (platformKey.equals("7")) {
								// For key "7", listeners hear of the failure only when ExAdCache
								// allows requests.
								if (ExAdCache.getInstance().requestAllowed) {
									if (callbackHandler != null) {
										callbackHandler.sendEmptyMessage(msg.what);
									}
									if (adsHandler != null) {
										adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, "ADLIB"));
									}
								}
							} else if (adsHandler != null) {
								adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, AdlibConfig.getInstance().getPlatformName(platformKey)));
							}
							
							// Example: with three platforms and no success in between, the third
							// failure sends BANNER_FAILED once and restarts the count; any success
							// zeroes it.
							completedCount++;
							if (completedCount == platforms.size()) {
								if (adsHandler != null) {
									adsHandler.sendMessage(Message.obtain(adsHandler, BANNER_FAILED, AdlibConfig.getInstance().getPlatformName(platformKey)));
								}
								completedCount = 0;
							}
							
							resetNextRequest();
							return;
							
						// Success: reports an impression and notifies listeners. If this key is
						// already shown, only "7" schedules the next request. Otherwise the key
						// becomes active and its view becomes the container's only entry in
						// subAdViews, with the others hidden and cleared.
						case 0:
							try {
								if (!platformKey.equals(requestedKey)) return;
								ImpressionReporter.getInstance(context).reportImpression(adlibKey, AdlibConfig.Type.BANNER, platformKey);
								if (activeKey.equals(platformKey)) {
									if (activeKey.equals("7")) {
										if (callbackHandler != null) {
											callbackHandler.sendEmptyMessage(DID_SUCCEED);
										}
										if (adsHandler != null) {
											adsHandler.sendMessage(Message.obtain(adsHandler, DID_SUCCEED, "ADLIB"));
										}
										scheduleNextRequest();
										return;
									}
									if (activeKey.equals("711") && adsHandler != null) {
										adsHandler.sendMessage(Message.obtain(adsHandler, DID_SUCCEED, AdlibConfig.getInstance().getPlatformName(platformKey)));
									}
									return;
								}
								
								if (platformKey.equals("7")) {
									if (callbackHandler != null) {
										callbackHandler.sendEmptyMessage(DID_SUCCEED);
									}
									if (adsHandler != null) {
										adsHandler.sendMessage(Message.obtain(adsHandler, DID_SUCCEED, "ADLIB"));
									}
									scheduleNextRequest();
								} else if (adsHandler != null) {
									adsHandler.sendMessage(Message.obtain(adsHandler, DID_SUCCEED, AdlibConfig.getInstance().getPlatformName(platformKey)));
								}
								activeKey = platformKey;
								completedCount = 0;
								
								AdlibAdViewContainer container = adContainer;
								if (!container.tag.equals(platformKey)) {
									container.tag = platformKey;
									if (!adView.active) {
										if (container.position != null && !container.position.equals("")) {
											adView.setVAlign(container.position);
										}
										container.addView(adView);
										adView.active = true;
									}
									int count = container.subAdViews.size();
									if (count > 0) {
										for (int i=0;i<count;i++) {
											SubAdlibAdViewCore sub = container.subAdViews.get(i);
											if (sub != null && adView != sub) {
												sub.setVisibility(View.GONE);
												sub.clearAdView();
											}
										}
									}
									container.subAdViews.clear();
									container.subAdViews.add(adView);
								}
							} catch (Exception e) {
							}
							return;
							
						// Ready but not yet the shown key: adds the view, brings the current view
						// (last in subAdViews) to the front, then makes the new one visible
						// underneath it.
						case 1:
							try {
								if (!platformKey.equals(requestedKey)) return;
								if (activeKey.equals(platformKey)) return;
								
								AdlibAdViewContainer container = adContainer;
								if (!container.tag.equals(platformKey)) {
									adView.setVisibility(View.GONE);
									if (!adView.active) {
										if (container.position != null && !container.position.equals("")) {
											adView.setVAlign(container.position);
										}
										container.addView(adView);
										adView.active = true;
									}
									int subViewSize = container.subAdViews.size();
									if (subViewSize > 0) {
										container.bringChildToFront(container.subAdViews.get(subViewSize - 1));
									}
									adView.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
							}
							return;
							
						// Clicks are only forwarded; no view or timing state changes.
						case 2:
							try {
								if (platformKey.equals("7")) {
									if (adsHandler != null) {
										adsHandler.sendMessage(Message.obtain(adsHandler, DID_CLICK, "ADLIB"));
									}
								} else if (adsHandler != null) {
									adsHandler.sendMessage(Message.obtain(adsHandler, DID_CLICK, AdlibConfig.getInstance().getPlatformName(platformKey)));
								}
							} catch (Exception e) {
							}
							break;
							
						default:
							break;
						}
					}
				};
				if (adView == null) {
					return;
				}
				adView.setHandler(viewHandler);
				// Set before query so replies to this request pass the requestedKey checks in the
				// handler.
				this.requestedKey = key;
				adView.query();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Example: platforms [A delay 10 s, B delay 20 s] with index 0 picks A, moves the index to 1
	 * and waits 10,000 ms; the next pick is B and wraps the index to 0. With no network, it counts
	 * a failure, reports "Network Error" and retries in 5 s; an empty list just retries in 5 s.
	 */
	private void pollNextPlatform() {
		long ct = (new Date()).getTime();
		if (ct >= nextRequestTime) {
			int index = platformIndex;
			if (!AdPlatform.getInstance().isNetworkConnected(context)) {
				failureCount++;
				nextRequestTime = ct + 5000L;
				if (adsHandler != null) {
					adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, "Network Error"));
				}
				return;
			}
			if (platforms.size() <= index) {
				nextRequestTime = ct + 5000L;
				return;
			}
			if (platforms.size() > index) {
				PlatformItem item = platforms.get(index);
				long delayMs = item.delaySeconds * 1000;
				currentDelayMs = delayMs;
				index++;
				if (platforms.size() > index) {
					platformIndex = index;
				} else {
					platformIndex = 0;
				}
				nextRequestTime = ct + delayMs;
				
				String key = item.platformKey;
				if ((!key.equals(activeKey) || key.equals("7") || key.equals("711")) && context != null) {
					messageHandler.sendEmptyMessage(Integer.parseInt(key));
				}
				return;
			}
			platformIndex = 0;
		}
	}
	
	/**
	 * Waits 500 ms, then every 2 seconds calls requestAds and, once a container exists,
	 * pollNextPlatform; delays are therefore honoured to within about 2 seconds.
	 */
	public final class PollingThread extends Thread {
		
		PollingThread() {
		}
		
		@Override
		public final void run() {
			try {
				Thread.sleep(500L);
				while (!isInterrupted()) {
					try {
						// stop polling after repeated network failures
						if (failureCount >= 3) {
							// Zeroed before stopping, so a new PollingThread starts with no
							// failures counted.
							failureCount = 0;
							interrupt();
							return;
						}
						requestAds();
						if (adContainer != null) {
							pollNextPlatform();
						}
						Thread.sleep(2000L);
					} catch (InterruptedException e) {
						interrupt();
						return;
					}
				}
			} catch (InterruptedException e) {
				interrupt();
			}
		}
	}
	
}
