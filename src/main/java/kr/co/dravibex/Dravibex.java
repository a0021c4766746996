/*
 * Runs one 3D ad on an Android screen, from the request to teardown. loadAd sends the request
 * through a HandlerAdlibManager whose handler reply calls startEngine. DravibexAdLoader then calls
 * onLoaded, which attaches a DravibexViewLoader to a layout, and onTrigger handles each content
 * event that view sends back. parseResponse stores the report URLs, and the impression, view and
 * interaction reports read them while a one-second timer counts play time. The adReceived and
 * loadRequested flags must both be set, in either order, before tryShowAd opens the package.
 * Teardown widens from finishAd (current ad only) to release (all state and listeners) to closeAd
 * (also the shared hidden surface).
 */
package kr.co.dravibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDConfig;
import com.rentanix.adlib.util.LogUtil;
import kr.co.dravibex.exception.DravibexException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Passes itself as both the view listener and the load callback, so loader and view events all
 * come back to this instance.
 */
public class Dravibex implements DravibexViewListener, LoadCallback {

	/**
	 * Stays null when the context is not an Activity; every view lookup under the content root
	 * then does nothing.
	 */
	protected Activity activity = null;
	protected Context context = null;

	public String adlibKey = null;
	/**
	 * Rebuilt on each loadAd and destroyed by release or the next loadAd, so it only ever carries
	 * the latest request's handler.
	 */
	com.rentanix.adlib.HandlerAdlibManager adlib;

	public DravibexConstans.DravibexType dravibexType = null;

	public DravibexAdListener adListener = null;
	protected DravibexConstans.MenuState menuState = DravibexConstans.MenuState.CLOSE_ONLY;

	private String impressionUrl = null;
	private String viewUrl = null;
	private String interactionUrl = null;
	private String expandUrl = null;
	private String pickyValue = "";

	protected String pkgType = null;

	/**
	 * Seconds of unpaused play counted by the timer; a duration report is sent when it equals
	 * triggerTime, which defaults to 3 unless the response sets cg_time.
	 */
	int elapsedTime = 0;
	int triggerTime = 3;
	private TimerTask timerTask = null;
	private Timer timer = null;
	boolean paused = false;

	/**
	 * Total interaction count that triggers the interaction report; cg_ircnt overrides the default
	 * of 1.
	 */
	private int interactionLimit = 1;
	/**
	 * One counter per rule index 01 to 10, written into the {IDX01}..{IDX10} placeholders of the
	 * interaction URL.
	 */
	private int[] interactionCounts = new int[10];
	private boolean interacted = false;

	private JSONObject rule = null;

	private String startTime = null;
	private String endTime = null;
	/**
	 * Gives 14-digit local timestamps that fill the {START} and {END} placeholders of the view
	 * URL.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	protected DravibexAdLoader adLoader = null;
	protected FrameLayout frameLayout;
	protected DravibexViewLoader viewLoader;
	protected DravibexViewListener listener = null;
	protected OnNotifyListener notifyListener = null;

	protected Handler handler = null;

	protected boolean impressionSent = false;
	public boolean clicked = false;

	boolean testMode = false;

	/**
	 * Passed to setEnabled on every new manager; it is false unless set elsewhere.
	 */
	boolean adRequestFlag = false;
	boolean resumeOnCreate = true;

	boolean fullscreen = false;

	private boolean bringToFront = true;

	protected String pakPath = "";

	public String contentsType = "NONE";
	
	/**
	 * Set by the request handler; the 1.5-second timeout checks it.
	 */
	protected boolean responded = false;
	protected boolean loadRequested = false;
	protected boolean adReceived = false;
	/**
	 * Set by LOADING_COMPLETE; it gates the FORCED_CLOSE event and the TERMINATED status, and
	 * finishAd clears it.
	 */
	protected boolean loadComplete = false;

	public Dravibex(Context context) {
		attachContext(context);
	};

	public Dravibex(Context context, FrameLayout frameLayout) {
		attachContext(context);
		this.frameLayout = frameLayout;
	};
	
	/**
	 * If the context is not an Activity, the second cast below throws and is logged, so no surface
	 * is added.
	 */
	private void attachContext(Context context) {
		this.context = context;
		DravibexPrefs.getInstance().checkVersion(context);
		try {
			activity = (Activity) context;
		} catch (Exception e1) {
			activity = null;
			LogUtil.getInstance().logException(this.getClass(), e1);
		}

		if (context != null) {
			try {
				ViewGroup rootView = null;
				rootView = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
				if (rootView == null)
					return;

				boolean create = true;
				// Checks for an existing "DravibexFlicker" view so several instances on one screen
				// share a single zero-size hidden SurfaceView.
				for (int k = 0; k < rootView.getChildCount(); k++) {
					View view = rootView.getChildAt(k);
					if (view != null && view.getTag() != null && ((String) view.getTag()).equals("DravibexFlicker")) {
						create = false;
						break;
					}
				}

				// The zero-size, GONE SurfaceView goes in at index 0, so it sits behind the other
				// content children and never takes space.
				if(create) {
					SurfaceView surfaceView = new SurfaceView(context);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0,0);
					surfaceView.setLayoutParams(lp);
					surfaceView.setVisibility(View.GONE);
					surfaceView.setTag("DravibexFlicker");
					rootView.addView(surfaceView, 0);
				}
			} catch (Exception e) {
				LogUtil.getInstance().logDebugException(this.getClass(), e);
			}
		}
	}

	/**
	 * Only sets the field; onLoaded copies menuState into the view loader, so a change takes
	 * effect on the next load.
	 */
	public void setCloseButton(boolean visible) {
		if (visible)
			menuState = DravibexConstans.MenuState.CLOSE_ONLY;
		else
			menuState = DravibexConstans.MenuState.DISABLE;
	};

	public void setDravibexMenuState(DravibexConstans.MenuState menuState) {
		this.menuState = menuState;
	}

	/**
	 * The flag is kept in both branches because loadAd applies it to each new manager.
	 */
	public void setTestMode(boolean testMode) {
		if (adlib == null) {
			this.testMode = testMode;
		} else {
			adlib.setAdlibTestMode(testMode);
			this.testMode = testMode;
		}
	}

	public void setAdListener(DravibexAdListener adListener) {
		this.adListener = adListener;
	};

	public String getAdlibKey() {
		return adlibKey;
	};

	public void onResume() {
		if (viewLoader != null) {
			viewLoader.onResume();
		}
	}

	public void onPause() {
		if (viewLoader != null) {
			viewLoader.onPause();
		}
	}
	
	/**
	 * FORCED_CLOSE is sent before release, because release clears adListener. The shared
	 * DravibexFlicker surface is removed even if another instance added it.
	 */
	public final void closeAd() {
		if(loadComplete) notifyEvent(DravibexConstans.AdEvent.FORCED_CLOSE);
		release();

		if (activity != null) {
			try {
				ViewGroup rootView = null;
				rootView = (ViewGroup) activity.findViewById(android.R.id.content);
				if (rootView == null)
					return;
				for (int k = 0; k < rootView.getChildCount(); k++) {
					View view = rootView.getChildAt(k);
					if (view != null && view.getTag() != null && ((String) view.getTag()).equals("DravibexFlicker")) {
						rootView.removeView(view);
						break;
					}
				}
			} catch (Exception e) {
				LogUtil.getInstance().logDebugException(this.getClass(), e);
			}
		}
	};
	
	public final void release() {

		// finishAd runs first so the TERMINATED status still reaches the listener before the
		// listeners are cleared below.
		finishAd(true);
		
		if (adlib != null) {
			adlib.onDestroy(context);
			adlib = null;
		}
		// Set to an empty string rather than null.
		adlibKey = "";

		dravibexType = null;

		impressionUrl = null;
		viewUrl = null;
		interactionUrl = null;
		expandUrl = null;
		pickyValue = "";

		adListener = null;
		listener = null;
		notifyListener = null;
		handler = null;

		cancelTimer();
	};
	
	protected final void finishAd(boolean term) {

		if (interacted) {
			try {
				if (interactionUrl != null) {
					String sUrl = interactionUrl;
					for (int i = 0; i < interactionCounts.length; i++) {
						// Slots 0 to 8 fill {IDX01}..{IDX09} and slot 9 fills {IDX10}; with counts
						// [2,0,...] the URL gets 2 in {IDX01} and 0 in every other placeholder.
						if (i < 9)
							sUrl = sUrl.replace("{IDX0" + (i + 1) + "}", "" + interactionCounts[i]);
						else
							sUrl = sUrl.replace("{IDX" + (i + 1) + "}", "" + interactionCounts[i]);
					}
					LogUtil.getInstance().logDebug(this.getClass(), "[GI] sendReport [transInteractionURL] : " + sUrl);
					new com.rentanix.adlib.util.HttpRequestTask().execute(sUrl, null, com.rentanix.adlib.util.HttpRequestTask.RequestMethod.GET);
				}
			} catch (Exception e) {
				LogUtil.getInstance().logException(this.getClass(), e);
			}

			// Reset so a second finishAd or the next ad does not send the same counts again.
			interacted = false;
			interactionCounts = new int[interactionCounts.length];
		}

		// The ad's duration timer ends with it, so the next ad starts a fresh one.
		cancelTimer();
		elapsedTime = 0;

		// The loader is paused and destroyed at once, but its views are cleared in a runnable on
		// the main looper, which is where Android views must be changed.
		if (viewLoader != null) {
			viewLoader.onPause();
			viewLoader.onDestroy();
		}
		
		try {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// The field is read when the runnable runs, not when it is posted.
					if (viewLoader != null) {
						viewLoader.clearViews();
						viewLoader = null;
						System.gc();
					}
					removeLoaderView();
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// TERMINATED is reported at most once per loaded ad, because loadComplete is cleared right
		// after.
		if(term && loadComplete) {
			notifyStatus(DravibexConstans.AdStatus.TERMINATED);
			loadComplete = false;
		}
	}

	/**
	 * After 300 ms, resends the loader's current layout type and parameter; the null check is
	 * repeated because the loader may be cleared during the wait.
	 */
	public void reloadAd() {
		if (viewLoader != null) {
			Handler waiter = new Handler();
			waiter.postDelayed(new Runnable() {
				public void run() {
					if (viewLoader != null)
						viewLoader.sendScreenLayout(viewLoader.typeName, viewLoader.typeParam);
				}
			}, 300);
		}
	}

	public void loadAd(String adlibKey, DravibexConstans.DravibexType dravibexType) {

		if (context == null) {
			return;
		}

		// Ends any previous ad first; TERMINATED is reported only when the new type is VIRTUAL and
		// the previous ad had finished loading.
		finishAd(dravibexType == DravibexConstans.DravibexType.VIRTUAL);
		
		try {
			DravibexPrefs gPrefs = DravibexPrefs.getInstance();
			// A load needs at least 100 MB free (100 * 1024 * 1024 bytes); otherwise it fails with
			// DRAVIBEX_NO_DISK_SPACE before any request is made.
			if (gPrefs.getAvailableStorage() < 100 * 1024 * 1024) {
				throw new DravibexException("No space left on device");
			}
		} catch (DravibexException e) {
			notifyFailed(AdError.DRAVIBEX_NO_DISK_SPACE);
			e.printStackTrace();
			return;
		}

		adReceived = false;
		pakPath = "";

		this.adlibKey = adlibKey;
		this.dravibexType = dravibexType;
		viewUrl = null;
		// Each ad's view reports wait for its own impression.
		impressionSent = false;
		// Replaces the request handler each load; after release the field is null and
		// handleMessage ignores replies.
		if (handler != null) {
			handler = null;
		}

		handler = new Handler() {

			public void handleMessage(Message msg) {
				if (handler == null)
					return;

				// Set before the message is dispatched, so even a failure reply stops the timeout
				// from also firing.
				responded = true;
				
				// 2: success response, 1: failure response
				if (msg.what == 2) {
					startEngine();
				} else if (msg.what == 1) {
					notifyFailed(AdError.NETWORK_ERROR);
				}
			}

		};
		

		if (adlib != null) {
			adlib.onDestroy(context);
			adlib = null;
		}

		responded = false;
		if(handler != null){
			// This handler's identity is captured so that the timeout acts only if no later load
			// has replaced the handler.
			final Handler requestHandler = handler;
			Handler waiter = new Handler();
			waiter.postDelayed(new Runnable() {
				public void run() {
					// If the request handler has not set responded within 1.5 seconds, the load
					// fails as a timeout and all state is released, including the listener. A
					// later loadAd has its own check.
					if (!responded && handler == requestHandler) {
						notifyFailed(AdError.NETWORK_TIMEOUT_ERROR);
						release();
					}
				}
			}, 1500);
		}
		
		// The manager is built after the handler so that its replies reach it, then created and,
		// if resumeOnCreate is set, resumed at once.
		adlib = new com.rentanix.adlib.HandlerAdlibManager(adlibKey, handler);
		adlib.setAdlibTestMode(testMode);
		adlib.setEnabled(adRequestFlag);
		adlib.onCreate(context);
		if (resumeOnCreate)
			adlib.onResume(context);
	}

	/**
	 * The ad loader is kept across loads; its loading flag stops a second load while one is
	 * running. The fullscreen flag only chooses the argument to load.
	 */
	protected final void startEngine() {
		if (dravibexType == null) {
			notifyFailed(AdError.DRAVIBEX_NO_TYPE);
			return;
		}

		if (adLoader == null) {
			adLoader = new DravibexAdLoader(context, this, this);
		}

		if (!fullscreen) {
			if (!adLoader.loading) {
				adLoader.loading = true;
				adLoader.dravibexType = dravibexType;
				adLoader.load(false);
			}
		} else {
			if (!adLoader.loading) {
				adLoader.loading = true;
				adLoader.dravibexType = dravibexType;
				adLoader.load(true);
			}
		}

	};

	// ---------- LoadCallback Impl ----------

	@Override
	public final void onLoaded() {

		// Fails with DRAVIBEX_NO_ENGINE when no engine path is configured; the version always
		// comes from TriDConfig.
		String engPath = AdlibConfig.getInstance().getEnginePath();
		String engVersion = TriDConfig.VERSION;

		if (engPath == null) {
			notifyFailed(AdError.DRAVIBEX_NO_ENGINE);
			return;
		}

		// The view loader is created once and reused; the engine, menu state, front ordering and
		// content type are applied again on every load.
		if (viewLoader == null) {
			viewLoader = new DravibexViewLoader(context);
			viewLoader.setTag("DravibexView");
			viewLoader.setDravibexLister(this);
			viewLoader.setNotifyListener(notifyListener);
		}

		viewLoader.initEngine(engVersion, engPath);
		viewLoader.setDravibexMenuState(menuState);
		viewLoader.setBringToFront(bringToFront);
		viewLoader.setContentsType(dravibexType, contentsType);

		// The view is attached only when the loader reports it is ready. Any older DravibexView is
		// first removed from the content root.
		if (viewLoader.isReady()) {

			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						removeLoaderView();
					}
				});
			}

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {

					try {
						if (viewLoader == null)
							return;

						// Without a given layout, it takes the first child of the content root
						// that casts to ViewGroup (a failed cast is skipped) and uses that child's
						// parent, the content root, cast to FrameLayout.
						if (frameLayout == null) {
							ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
							ViewGroup currentView = null;
							// first child that is a ViewGroup
							for (int k = 0; k < decorView.getChildCount(); k++) {
								try {
									currentView = (ViewGroup) decorView.getChildAt(k);
									break;
								} catch (Exception e) {
								}
							}
							if (currentView == null) {
								notifyFailed(AdError.INTERNAL_ERROR);
								closeAd();
								return;
							}
							frameLayout = (FrameLayout) currentView.getParent();
						}
						ViewGroup.LayoutParams frameLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						// Removing first lets a loader that is already in this layout be added
						// again without a duplicate parent.
						frameLayout.removeView(viewLoader);
						frameLayout.addView(viewLoader, frameLp);
						viewLoader.loadContents();

					} catch (Exception e) {
						notifyFailed(AdError.INTERNAL_ERROR);
						LogUtil.getInstance().logDebugException(this.getClass(), e);
					}

				}
			});

		}
		
	}

	/**
	 * Returns "0" on success, "1" when the engine path or pak_path is missing, "3" when the view
	 * loader is absent or not ready, and "5" on any parse error, such as a missing ad object or
	 * imp. Any result but "0" closes the ad.
	 */
	public final String parseResponse(Object obj) {

		String errorCause = "0";

		try {

			JSONObject json = (JSONObject) obj;
			JSONObject ad = json.getJSONObject("ad");

			// [1] report settings
			try {
				// Optional fields wrapped in empty catches keep their earlier values when absent,
				// so triggerTime and interactionLimit can carry over from a previous response.
				triggerTime = ad.getInt("cg_time");
			} catch (Exception e) {
			} // Nullable

			try {
				interactionLimit = ad.getInt("cg_ircnt");
			} catch (Exception e) {
			} // Nullable

			impressionUrl = ad.getString("imp");
			
			try {
				rule = ad.getJSONObject("rule");
			} catch (Exception e) {
			} // Nullable

			try {
				viewUrl = ad.getString("view");
			} catch (Exception e) {
			} // Nullable

			try {
				interactionUrl = ad.getString("interaction");
			} catch (Exception e) {
			} // Nullable

			// isNull is true both for a missing key and for a JSON null, so either leaves the
			// earlier value.
			if (!ad.isNull("expand")) {
				expandUrl = ad.getString("expand");
			}

			// [2] pkgType
			if (!ad.isNull("pkg_type")) {
				pkgType = ad.getString("pkg_type");
			}

			// [3] picky
			if (!ad.isNull("picky")) {
				pickyValue = ad.getString("picky");
			}

			// [4] pakPath
			if (!json.isNull("pak_path")) {
				pakPath = json.getString("pak_path");
			}

			// [5] engPath
			String engPath = AdlibConfig.getInstance().getEnginePath();
			String engVersion = TriDConfig.VERSION;

			// [6] engVersion
			LogUtil.getInstance().logDebug(this.getClass(), "i ver >>> " + engVersion);
			LogUtil.getInstance().logDebug(this.getClass(), "i path >>> " + engPath);
			LogUtil.getInstance().logDebug(this.getClass(), "i pakpath >>> " + json.getString("pak_path"));

			// [7] 3d 광고 사용 가능여부 확인
			if (engPath != null && json.getString("pak_path") != null) {
				// Ready status is checked on the loader that exists at parse time; no loader gives
				// "3".
				if (viewLoader != null && viewLoader.isReady()) {
					errorCause = "0";
				} else {
					errorCause = "3";
				}
			} else {
				errorCause = "1";
			}

		} catch (Exception e) {
			LogUtil.getInstance().logException(this.getClass(), e);
			errorCause = "5";
		}

		if (!errorCause.equals("0")) {
			closeAd();
		}

		return errorCause;

	}

	/**
	 * The listener is told first; the flag is then set, and the ad opens at once if
	 * LOADING_REQUEST has already arrived.
	 */
	protected final void notifyReceived() {
		if (adListener != null) {
			adListener.onReceiveAd();
		}
		adReceived = true;
		tryShowAd();
	}

	protected final void notifyFailed(AdError error) {
		// Clearing the flag keeps tryShowAd from opening the package after a failure.
		adReceived = false;
		if (adListener != null) {
			adListener.onFailedToReceiveAd(error);
		}
	}

	private void notifyStatus(DravibexConstans.AdStatus status) {
		if (adListener != null) {
			adListener.onChangeStatus(status);
		}
	}

	private void notifyEvent(DravibexConstans.AdEvent event) {
		if (adListener != null) {
			adListener.onReceiveEvent(event);
		}
	}

	// ---------- DravibexView Listener Impl -----

	@Override
	public void onTrigger(DravibexConstans.ContentsEvent msg) {

		LogUtil.getInstance().logDebug(this.getClass(), "[GI] onTrigger message : " + msg.getValue() + ", result : " + msg.getCode());

		if (viewLoader == null)
			return;

		// Every event goes to the external listener before this class reacts, including events
		// that close the ad.
		if (listener != null) {
			listener.onTrigger(msg);
		}

		switch (msg) {
		case PLAY_REQUEST: {

			try {
				if (impressionUrl != null) {

					Handler impHandler = new Handler() {
						public void handleMessage(Message msg) {
							// Only a success reply (2) marks the impression sent; the view reports
							// in sendReport wait for this flag.
							if (msg.what == 2) {
								impressionSent = true;
							}
						}
					};

					// [4] 3D광고 임프레션 통신
					new com.rentanix.adlib.util.HttpRequestTask(impHandler).execute(impressionUrl, null, com.rentanix.adlib.util.HttpRequestTask.RequestMethod.GET);
				}
			} catch (Exception e) {
				LogUtil.getInstance().logException(this.getClass(), e);
			}

			notifyStatus(DravibexConstans.AdStatus.STARTED);

			// The timer starts only once per ad. Each tick is posted to the main looper, which
			// increments elapsedTime. With triggerTime 3, the ticks at 1, 2 and 3 seconds lead to
			// sendReport(1, 3).
			if (timerTask == null) {
				timerTask = new TimerTask() {
					@Override
					public void run() {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								if (!paused) {
									elapsedTime++;
									if (elapsedTime == triggerTime) {
										// 1: exposure duration report
										sendReport(1, elapsedTime);
									}
								}
							}
						});
					}
				};
				timer = new Timer();
				timer.schedule(timerTask, 1000, 1000);

				// StartTime
				startTime = dateFormat.format(new Date());
			}

			break;
		}

		case PLAY_COMPLETE: {
			notifyStatus(DravibexConstans.AdStatus.FINISHED);
			break;
		}

		case REPLAY: {
			break;
		}

		case ERROR_DLL_1: {
			notifyFailed(AdError.GPPING_ERROR_ENGINE_LOAD_1);
			break;
		}

		case ERROR_DLL_2: {
			notifyFailed(AdError.GPPING_ERROR_ENGINE_LOAD_2);
			break;
		}

		case ERROR_DLL_3: {
			notifyFailed(AdError.GPPING_ERROR_ENGINE_LOAD_3);
			break;
		}

		case ERROR_DLL_4: {
			notifyFailed(AdError.GPPING_ERROR_ENGINE_LOAD_4);
			break;
		}

		case ERROR_DLL_9: {
			notifyFailed(AdError.GPPING_ERROR_ENGINE_LOAD_9);
			break;
		}

		case ERROR_UNSUPPORTED_OPENGL: {
			notifyFailed(AdError.DRAVIBEX_UNSUPPORTED_3D);
		}

		case GYRO_START: {
			break;
		}

		case MIC_START: {
			break;
		}

		case VR_START: {
			break;
		}

		case GYRO_STOP: {
			break;
		}

		case MIC_STOP: {
			break;
		}

		case VR_STOP: {
			break;
		}

		case GYRO_ERROR: {
			break;
		}

		case MIC_ERROR: {
			break;
		}

		case VR_ERROR: {
			break;
		}

		case FORCE_CLOSE_ENGINE_ERROR:
		case FORCE_CLOSE_CONTENTS_ERROR:
		case FORCE_CLOSE_NO_ENGINE: {
			// Only a contents error is reported as INTERNAL_ERROR; both engine cases report
			// DRAVIBEX_NO_ENGINE. The ad is closed in all three.
			if(msg != DravibexConstans.ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR) 
				notifyFailed(AdError.DRAVIBEX_NO_ENGINE);
			else 
				notifyFailed(AdError.INTERNAL_ERROR);
			
			closeAd();
			break;
		}

		// Opens the ad if the response already arrived, and restarts the play-time count from
		// zero.
		case LOADING_REQUEST: {
			loadRequested = true;
			tryShowAd();
			elapsedTime = 0;
			break;
		}
		
		case LOADING_COMPLETE:{
			loadComplete = true;
			break;
		}

		case CONTENTS_CLOSE: {
			notifyEvent(DravibexConstans.AdEvent.CLEARED);
			// A VIRTUAL ad keeps its key and listeners so the instance can load again; other types
			// are released fully.
			if(dravibexType == DravibexConstans.DravibexType.VIRTUAL) 
				finishAd(true);
			else
				release();
			break;
		}

		// Always ends in a full release, for every ad type.
		case CLOSE_BUTTON: {
			notifyEvent(DravibexConstans.AdEvent.CLOSED);
			release();
			break;
		}

		case CONTENTS_EXPAND_START: {
			try {
				if (expandUrl != null) {
					LogUtil.getInstance().logDebug(this.getClass(), "[GI] sendReport [expandURL] : " + expandUrl);
					new com.rentanix.adlib.util.HttpRequestTask().execute(expandUrl, null, com.rentanix.adlib.util.HttpRequestTask.RequestMethod.GET);
				}

			} catch (Exception e) {
				LogUtil.getInstance().logException(this.getClass(), e);
			}

			break;
		}

		case CONTENTS_EXPAND_COMPLETE: {
			break;
		}

		case CONTENTS_ACTION: {
			String actionValue = msg.getValue();

			// Empty values and one-character values are ignored, two-character values such as "03"
			// look up rule.idx03, and longer values are opened as a landing target.
			if (actionValue == null || actionValue.equals("")) {
				return;
			} else if (actionValue.length() == 2) {
				// two-character values are rule indexes

				String advrts_actn_cd = null, actn_val = null;

				try {
					// If rule is null or the index is missing, the exception is logged and the
					// action code stays null, so nothing happens.
					advrts_actn_cd = rule.getJSONObject("idx" + actionValue).getString("action_no");
					actn_val = rule.getJSONObject("idx" + actionValue).getString("action_value");
				} catch (Exception e) {
					LogUtil.getInstance().logException(this.getClass(), e);
				}

				LogUtil.getInstance().logDebug(this.getClass(), "[GI] performAction indexNo : " + actionValue + ", advrts_actn_cd : " + advrts_actn_cd + ", actn_val : " + actn_val);
				if (advrts_actn_cd != null) {
					// Codes 01, 02, 04 and 06 and any unlisted code return without action.
					if (advrts_actn_cd.equals("01")) {
						return;

					} else if (advrts_actn_cd.equals("02")) {
						return;

					} else if (advrts_actn_cd.equals("03")) {// CallApp
						if (!actn_val.equals("")) {
							// ACTION_DIAL opens the dialer with the number filled in rather than
							// placing a call. NEW_TASK lets startActivity work even when the
							// context is not an Activity. An empty value falls through to the
							// return below.
							Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actn_val));
							callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(callIntent);
							return;
						}
					} else if (advrts_actn_cd.equals("04")) {
						return;

					} else if (advrts_actn_cd.equals("05")) {// 특별 랜딩
						if (!actn_val.equals("")) {
							handleClick(actn_val);
							return;
						}
					} else if (advrts_actn_cd.equals("06")) {
						return;

					} else if (advrts_actn_cd.equals("07")) {
						countInteraction(actionValue);
						return;

					} else if (advrts_actn_cd.equals("11")) {

						// Code 11 also counts as an interaction, and it passes the rule's action
						// value to the listener.
						countInteraction(actionValue);

						if (adListener != null) {
							adListener.onReceivedInteraction(actn_val);
						}
						return;
					}
				}
				return;
			} else if (actionValue.length() > 2) {
				// longer values are landing targets
			} else {
				return;
			}

			handleClick(actionValue);
			break;
		}

		default: {
			break;
		}

		}// End of Switch

	}

	private void handleClick(String actionValue) {

		int adType = 0;

		// Maps the ad type to a numeric code for the landing call; a null or unmapped type stays
		// 0, so no click is recorded or opened.
		if (dravibexType == DravibexConstans.DravibexType.ICON)
			adType = 100;
		else if (dravibexType == DravibexConstans.DravibexType.BANNER)
			adType = 5;
		else if (dravibexType == DravibexConstans.DravibexType.INTERSTITIAL)
			adType = 6;
		else if (dravibexType == DravibexConstans.DravibexType.INTRO || dravibexType == DravibexConstans.DravibexType.LOADING)
			adType = 7;
		else if (dravibexType == DravibexConstans.DravibexType.HOME_SECTION)
			adType = 8;
		else if (dravibexType == DravibexConstans.DravibexType.VIRTUAL)
			adType = 9;
		else if (dravibexType == DravibexConstans.DravibexType.INTERSTITIAL_OLD)
			adType = 2;

		if (adType != 0) {
			clicked = true;

			// The key and the mapped type code vary; the other numeric arguments are fixed for
			// every click.
			com.rentanix.adlib.platform.AdPlatform.getInstance().openLandingUrl(context, actionValue, adlibKey, 4, adType, 3);
			notifyEvent(DravibexConstans.AdEvent.CLICKED);
		}
	}

	/**
	 * The action value is a 1-based index: "03" parses to 3 and increments slot 2. A value outside
	 * 1 to 10 or a non-numeric value throws, is logged, and counts nothing.
	 */
	private void countInteraction(String msg) {

		try {
			int index = Integer.parseInt(msg);

			interactionCounts[index - 1]++;

			int interactionCnt = 0;

			for (int i = 0; i < interactionCounts.length; i++) {
				interactionCnt += interactionCounts[i];
			}

			if (interactionCnt > 0) {
				interacted = true;
			}

			LogUtil.getInstance().logDebug(this.getClass(), "interactionCnt >> " + interactionCnt + ", chkInteractionCnt >>" + interactionLimit);

			// 0: interaction count report
			if (interactionCnt == interactionLimit) {
				sendReport(0, interactionCnt);
			}

		} catch (Exception e) {
			LogUtil.getInstance().logException(this.getClass(), e);
		}

	}

	/**
	 * Called from notifyReceived and from LOADING_REQUEST, so whichever of the two comes last
	 * opens the package.
	 */
	private void tryShowAd() {
		
		if (!adReceived || !loadRequested)
			return;

		if (viewLoader != null)
			viewLoader.openApp(pakPath, pickyValue);
		else 
			notifyFailed(AdError.INTERNAL_ERROR);
		
	}

	protected final void sendReport(int method, int value) {

		// Reset before the checks, so when the impression has not succeeded the early return
		// leaves the timer running and the report is tried again after another triggerTime
		// seconds.
		elapsedTime = 0;

		try {

			if (!impressionSent) {// impression 실패시,
				LogUtil.getInstance().logErrorMode(this.getClass(), "Failed to send 3D Ad impression.");
				return;
			} else if (viewUrl == null) {
				return;
			}

			endTime = dateFormat.format(new Date());

			String viewURL = viewUrl;

			if (startTime != null) {
				viewURL = viewURL.replace("{START}", "" + startTime);
			}

			if (endTime != null) {
				viewURL = viewURL.replace("{END}", "" + endTime);
			}

			// Method 1 fills {DURATION} and method 0 fills {IRCNT}; other methods send the URL
			// with only the time placeholders filled.
			switch (method) {
			case 1:
				viewURL = viewURL.replace("{DURATION}", "" + value);
				break;
			case 0:
				viewURL = viewURL.replace("{IRCNT}", "" + value);
				break;
			default:
				break;
			}

			if (viewURL == null)
				return;

			LogUtil.getInstance().logDebug(this.getClass(), "[GI] sendReport [" + method + "] : " + viewURL);
			new com.rentanix.adlib.util.HttpRequestTask().execute(viewURL, null, com.rentanix.adlib.util.HttpRequestTask.RequestMethod.GET);

		} catch (Exception e) {
			LogUtil.getInstance().logException(this.getClass(), e);
		}

		// Runs only after a send attempt, and it stops the duration timer for either method, so an
		// interaction report also ends the duration count.
		cancelTimer();
	}

	/**
	 * Cancel then purge drops the pending task; clearing timerTask lets the next PLAY_REQUEST
	 * start a fresh timer.
	 */
	private void cancelTimer() {
		try {

			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}

			if (timerTask == null) {
				return;
			}

			timerTask = null;

		} catch (Exception e) {
			LogUtil.getInstance().logException(this.getClass(), e);

		}
	}
	
	/**
	 * Removes only the first DravibexView that is a direct child of the content root; a loader
	 * placed in a caller's layout is not found here.
	 */
	protected final void removeLoaderView() {
		if(activity == null) return;
		try {
			ViewGroup rootView = null;
			rootView = (ViewGroup) activity.findViewById(android.R.id.content);
			if (rootView == null)
				return;
			for (int k = 0; k < rootView.getChildCount(); k++) {
				View view = rootView.getChildAt(k);
				if (view != null && view.getTag() != null && ((String) view.getTag()).equals("DravibexView")) {
					rootView.removeView(view);
					break;
				}
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(this.getClass(), e);
		}
	}

}// End of Class
