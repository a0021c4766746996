/*
 * Requests a single Dravibex ad for one product code and reports the outcome through an
 * AdListener. The caller sets adListener (and optionally adType, isHouseAd and mediaKey), then
 * calls requestAd. The method checks that the SDK is enabled, picks the normal or demo ad URL, and
 * packs the listener and request fields into a JSONObject. It also requires an initialized
 * platform config with a device id and an engine file on disk before handing that object to the
 * DravibexManager singleton. Each early exit reports its own error code: 502, 0, 500, 300 or 400.
 */
package com.rentanix.adlib.dravibex;

import android.content.Context;
import android.util.Log;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.platform.AdConfig;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.FileDownloader;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;

import kr.co.dravibex.EngineManager;
import kr.co.dravibex.LoadCallback;

import org.json.JSONObject;

public final class AdLoader {
    private Context context = null;
    public AdListener adListener = null;
    public LoadCallback loadCallback = null;
    /**
     * 0 selects the normal ad URL and 1 selects the demo URL; any other value keeps the normal URL
     * but is not treated as demo.
     */
    public int adType = 0;
    public boolean isHouseAd = false;

    public String mediaKey = null;

    /**
     * A null context is only logged, which leaves this loader's context null. The manager
     * singleton also gets the context here because loadAd uses it to build request parameters and
     * to check Wi-Fi.
     */
    public AdLoader(Context context) {
        if (context == null) {
            Log.e("ADLIB_SDK", "Context cannot be null.");
            return;
        }

        this.context = context;
        this.mediaKey = null;

        DravibexManager.getInstance().context = context;
    }

    /**
     * prod is passed through unchanged; DravibexManager uses it both as a query parameter and to
     * choose the local resource folder.
     */
    public final void requestAd(int prod) {
        if (adListener == null) {
            Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
            return;
        }

        if (!AdlibConfig.getInstance().enabled) {
            adListener.onAdFailed(502);
            return;
        }

        try {
            AdPlatform platform = AdPlatform.getInstance();
            AdConfig config = platform.adConfig;

            String url = config.getDravibexAdUrl();

            switch (adType) {
            case 0:
                url = config.getDravibexAdUrl();
                break;
            case 1:
                url = config.getDemoDravibexAdUrl();
                break;
            }

            if (url == null || url.equals("")) {
                adListener.onAdFailed(0);
                return;
            }

            // The listener object itself goes into the JSON, because DravibexManager reads it back
            // from "adListener" when the response arrives.
            JSONObject adData = new JSONObject();
            adData.put("adListener", adListener);
            adData.put("url", url);
            adData.put("mediaKey", mediaKey);
            adData.put("prod", prod);
            adData.put("type", 4);

            if (adType == 1) {
                adData.put("isDemo", true);
            }

            adData.put("count", 1);
            adData.put("isHouseAd", isHouseAd);

            LogUtil.getInstance().logDebug(getClass(), "isInitializedConfig() : " + platform.isConfigInitialized(context, mediaKey));

            boolean isLoadAd = false;

            // Both the initialized config and a non-null udid are required; otherwise the request
            // is never sent and the caller gets 300.
            if (platform.isConfigInitialized(context, mediaKey) && platform.udid != null) {
                isLoadAd = true;
            }

            if (isLoadAd) {
                String enginePath = AdlibConfig.getInstance().getEnginePath();

                LogUtil.getInstance().logDebug(getClass(), "enginePath : " + enginePath + ", engineVersion : 1126");

                if (enginePath == null) {
                    adListener.onAdFailed(500);
                    return;
                }

                File f = new File(enginePath);

                // The request goes through normally only when EngineManager has no loader and the
                // engine URL has no pending download.
                if (EngineManager.getLoader() == null && !FileDownloader.isPending(config.getEngineUrl())) {
                    if (f.exists()) {
                        if (loadCallback != null) {
                            loadCallback.onLoaded();
                        }

                        DravibexManager.getInstance().loadAd(adData);
                    } else {
                        adListener.onAdFailed(500);
                        LogUtil.getInstance().logDebug(getClass(), "Not Exist Engine");
                    }
                } else {
                    // In this branch the request is still sent, but with a no-op listener, so the
                    // response only updates the manager's cache and resource downloads. The real
                    // listener gets 500 straight away.
                    adData.put("adListener", new AdListener() {
                        @Override
                        public void onAdReceived(JSONObject data) {
                        }

                        @Override
                        public void onAdFailed(int errorCode) {
                        }
                    });

                    DravibexManager.getInstance().loadAd(adData);

                    adListener.onAdFailed(500);
                }
            } else {
                adListener.onAdFailed(300);
            }
        } catch (Exception e) {
            adListener.onAdFailed(400);
            LogUtil.getInstance().logException(getClass(), e);
        }
    }
}
