/*
 * Loads one ad through the inner dynamic ad loader and reports the result in one of two ways: into
 * a caller-supplied image ad view through its AdlibAdListener, or, when no view is given, into a
 * newly built AdlibDynamicView posted to the public handler. loadImageAd stores the view and
 * listener and calls queryAd. queryAd checks the manager key and the request list, then calls
 * requestAd at once, or 500 ms later if the platform config for that key is not ready yet. The
 * inner loader answers through the listener set up in the constructor. isLoading is shared by all
 * these paths and blocks a second loadImageAd until the current one succeeds or fails.
 */
package com.rentanix.adlib.platform.dynamic;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibAdListener;
import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.dynamicad.DynamicAdListener;
import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DynamicAdLoader {

    /**
     * Inner loader that sends the request; it is configured once in the constructor and given the
     * current key before each request.
     */
    private com.rentanix.adlib.dynamicad.DynamicAdLoader loader;
    /**
     * Requested ad size in dp; it is converted to pixels only when a dynamic view's layout params
     * are built.
     */
    int targetWidth;
    int targetHeight;

    /**
     * Never changed by the shown code, so the inner loader is always told false.
     */
    private boolean isHouseAd = false;

    private AdlibManagerCore adlibManager = null;
    AdlibDynamicView dynamicView;
    public AdlibImageAdView adlibAdView;

    private ArrayList<String> adlibAdList = null;
    private int index = 0;
    String mediaKey;
    Context context;

    /**
     * Set by loadImageAd and cleared when the inner loader answers or any step fails; while true,
     * loadImageAd returns without doing anything.
     */
    public boolean isLoading = false;

    /**
     * Receives what 1 with the built AdlibDynamicView on success and what -1 on failure; when
     * null, only the listener hears the result.
     */
    public Handler handler = null;
    AdlibAdListener adListener = null;

    public DynamicAdLoader(Context context, AdlibManagerCore manager, int adWidth, int adHeight) {
        dynamicView = null;
        adlibAdView = null;

        this.context = context;
        adlibManager = manager;
        targetWidth = adWidth;
        targetHeight = adHeight;

        index = 0;
        adlibAdList = new ArrayList<String>();
        initAdList();

        loader = new com.rentanix.adlib.dynamicad.DynamicAdLoader(this.context);
        loader.adType = manager.testMode ? 1 : AdConstants.SDK_EXCHANGE_AD_MODE;
        loader.houseAd = isHouseAd;
        // These callbacks read the view, listener and handler fields as they stand when the inner
        // loader answers, that is, as set by the latest loadImageAd.
        loader.listener = new DynamicAdListener() {
            @Override
            public final void onError(int errorCode) {
                LogUtil.getInstance().logInfo(getClass(), "DI-onError:" + errorCode);
                onLoadFailed();
            }

            @Override
            public final void onAdsLoaded(JSONObject adDetail) {
                try {
                    LogUtil.getInstance().logInfo(getClass(), "DI-onAdsLoaded:" + adDetail.toString());

                    // Cleared before the result is delivered, so a listener may start the next
                    // load from inside its callback.
                    isLoading = false;

                    try {
                        String bgcolor = null;
                        // A missing ad object or bgcolor is ignored and leaves bgcolor null, which
                        // is passed to the view as is.
                        try {
                            JSONObject adJson = adDetail.getJSONObject("ad");
                            bgcolor = adJson.getString("bgcolor");
                        } catch (Exception e) {
                        }

                        // No image view was supplied, so a new dynamic view is built, sized from
                        // dp to pixels and centred in its frame.
                        if (adlibAdView == null) {
                            dynamicView = new AdlibDynamicView(context, mediaKey);
                            dynamicView.setLayoutParams(new FrameLayout.LayoutParams(
                                AdPlatform.getInstance().dpToPx(context, targetWidth),
                                AdPlatform.getInstance().dpToPx(context, targetHeight),
                                Gravity.CENTER));
                            dynamicView.setBackgroundColor(Color.TRANSPARENT);
                            dynamicView.setBgColor(bgcolor);
                            dynamicView.setAdDetail(adDetail);
                            if (dynamicView.isLoaded()) {
                                if (handler != null) {
                                    handler.sendMessage(Message.obtain(handler, 1, dynamicView));
                                }
                            }
                            // The view takes the handler either way: to report its taps, and its
                            // own result later when the image is still loading.
                            dynamicView.setHandler(handler);
                        } else {
                            adlibAdView.setBackgroundColor(Color.TRANSPARENT);
                            adlibAdView.setBgColor(bgcolor);
                            adlibAdView.setAdDetail(adDetail);
                            if (adlibAdView.isLoaded()) {
                                if (adListener != null) {
                                    adListener.onReceiveAd();
                                }
                            } else {
                                // Give the image view a moment to finish loading before reporting the result
                                // The view and listener of this load are kept, since a next
                                // loadImageAd may replace the fields within the delay.
                                final AdlibImageAdView loadedView = adlibAdView;
                                final AdlibAdListener loadedListener = adListener;
                                // Handler() binds to the calling thread's looper, so the check
                                // runs on the thread that delivered onAdsLoaded, 500 ms later and
                                // only once.
                                new Handler().postDelayed(new Runnable () {
                                    @Override
                                    public void run() {
                                        if (!loadedView.isLoaded()) {
                                            LogUtil.getInstance().logDebug(getClass(), "Imageview loading time is delayed.");
                                            if (loadedListener != null) {
                                                loadedListener.onFailedToReceiveAd();
                                            }
                                        } else {
                                            if (loadedListener != null) {
                                                loadedListener.onReceiveAd();
                                            }
                                        }

                                    }
                                }, 500);
                            }
                        }
                    } catch (Exception e) {
                        // A failure while filling a view is reported here directly; isLoading was
                        // already cleared above, and the handler message carries no object.
                        LogUtil.getInstance().logException(DynamicAdLoader.this.getClass(), e);
                        if (handler != null) {
                            handler.sendMessage(Message.obtain(handler, -1));
                        }
                        if (adListener != null) {
                            adListener.onFailedToReceiveAd();
                        }
                        return;
                    }
                } catch (Exception e) {
                    // Reached only for failures outside the inner try, such as logging adDetail.
                    LogUtil.getInstance().logException(getClass(), e);
                    onLoadFailed();
                }
            }
        };
    }

    /**
     * Fills the request list with one fixed entry and logs it; queryAd only checks that the list
     * is not empty.
     */
    private void initAdList() {
        adlibAdList.clear();
        adlibAdList.add("21");
        LogUtil.getInstance().logDebug(getClass(), "InterstitialRequest adlibAdList:" + adlibAdList.size());
        for (int i = 0; i < adlibAdList.size(); i++) {
            LogUtil.getInstance().logDebug(getClass(),
                "InterstitialRequest adlibAdList[" + i + "]:" + adlibAdList.get(i));
        }
    }

    /**
     * A null adView selects the dynamic view path in onAdsLoaded. While a previous load is
     * running, the call is ignored and the earlier view and listener stay in place.
     */
    public final void loadImageAd(AdlibImageAdView adView, AdlibAdListener listener) {

        if (isLoading) {
            return;
        }
        isLoading = true;
        this.adlibAdView = adView;
        this.adListener = listener;
        queryAd();
    }

    public final void queryAd() {
        // With a null manager, the key from an earlier call is reused; on the first call it stays
        // null and the load fails.
        if (adlibManager != null) {
            mediaKey = adlibManager.getAdlibKey();
        }

        // A missing key or context fails through onLoadFailed, which also clears isLoading.
        if (mediaKey == null || context == null) {
            onLoadFailed();
            return;
        }
        loader.key = mediaKey;

        if (adlibAdList == null || adlibAdList.size() == 0) {
            initAdList();
        }
        if (adlibAdList == null || adlibAdList.size() == 0) {
            onLoadFailed();
            return;
        }

        LogUtil.getInstance().logDebug(getClass(), "------------query (Dynamic View) -----------");

        index = 0;

        // If the config for this key is not initialized, the request is deferred once by 500 ms
        // and sent without checking again.
        if (AdPlatform.getInstance().isConfigInitialized(context, mediaKey)) {
            requestAd();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestAd();
                }
            }, 500);
        }
    }

    /**
     * Turns an exception thrown synchronously by the inner loader into a failure; all other
     * results arrive through the listener.
     */
    public final void requestAd() {
        try {
            loader.loadAd(targetWidth, targetHeight);
        } catch (Exception e) {
            LogUtil.getInstance().logException(getClass(), e);
            onLoadFailed();
        }
    }

    /**
     * Shared failure path for queryAd checks, requestAd exceptions and onError; unlike the inner
     * catch in onAdsLoaded, its handler message carries a string object.
     */
    public final void onLoadFailed() {
        isLoading = false;
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, -1, "ADLIBr"));
        }
        if (adListener != null) {
            adListener.onFailedToReceiveAd();
        }
    }
}
