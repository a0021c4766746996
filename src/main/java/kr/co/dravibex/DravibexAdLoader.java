/*
 * Wraps one AdLoader request for a Dravibex ad and turns its outcome into calls on the Dravibex
 * listener. The constructor configures the request and installs an AdListener. load() picks a
 * request code from dravibexType and sends it. A received JSON reply is checked for an engine path
 * and pak_path, then passed to handleResult, which maps the listener's parse result to
 * notifyReceived or an error code. Every failure goes through reportError, which maps numeric
 * codes to AdError values. dravibexType must be set before load(), or no request is sent and
 * nothing is reported.
 */
package kr.co.dravibex;

import android.content.Context;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.dravibex.AdListener;
import com.rentanix.adlib.dravibex.AdLoader;
import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public final class DravibexAdLoader extends DravibexAdBase {
    private Context context = null;
    private AdLoader adlibRequest;
    private Dravibex listener = null;
    private String adlibKey = null;
    private LoadCallback callback = null;
    /**
     * Cleared by handleResult and reportError whenever an outcome is delivered.
     */
    boolean loading = false;
    /**
     * Package-visible; load() only reads it to choose the request code.
     */
    DravibexConstans.DravibexType dravibexType;

    public DravibexAdLoader (Context context, Dravibex listener, LoadCallback callback) {
        this.context = context;
        this.listener = listener;
        this.callback = callback;

        this.adlibRequest = new AdLoader(this.context);

        // test mode requests use ad type 1
        if (this.listener != null && (this.listener.adlib == null ? this.listener.testMode : this.listener.adlib.testMode)) this.adlibRequest.adType = 1;
        else this.adlibRequest.adType = AdConstants.SDK_DRAVIBEX_AD_MODE;

        // Preliminary house-ad flag only: load() overwrites it with its onlyHouseAd argument
        // before each request.
        if (this.listener != null)
        	this.adlibRequest.isHouseAd = this.listener.fullscreen;
        
        // The callback is handed to AdLoader as is; nothing in this class invokes it.
        this.adlibRequest.loadCallback = this.callback;

        this.adlibRequest.adListener = new AdListener() {

            @Override
            public final void onAdReceived(JSONObject res) {
                boolean result = true;
                try {
                    LogUtil.getInstance().logInfo(this.getClass(), "GI-onAdsLoaded:"+res.toString());
                    String inPath = AdlibConfig.getInstance().getEnginePath();
					LogUtil.getInstance().logDebug(this.getClass(), "i ver >>> 1126");
                    LogUtil.getInstance().logDebug(this.getClass(), "i path >>> "+inPath);
                    LogUtil.getInstance().logDebug(this.getClass(), "i pakpath >>> "+res.getString("pak_path"));

                    // A missing pak_path makes getString throw, so that case goes to the catch and
                    // reports 400; a null engine path reports 500 below.
                    if (inPath == null || res.getString("pak_path") == null) result = false;


                } catch (Exception e) {
                    LogUtil.getInstance().logException(this.getClass(), e);
                    result = false;
                    reportError(400);
                    // Without this return, result is false and the code below would also call
                    // reportError(500), notifying the listener twice.
                    return;
                }
                if (result) {
                    handleResult(res);
                } else {
                    reportError(500);
                }
            }

            @Override
            public final void onAdFailed(int error) {
                LogUtil.getInstance().logInfo(this.getClass(), "DI-onError:"+error);
                // The SDK code is passed through unchanged, so only codes in reportError's switch
                // reach the listener, e.g. 200 becomes NO_AD and 300 NETWORK_ERROR.
                reportError(error);
            }
        };
    }

    @Override
    public final void load(boolean onlyHouseAd) {

        // The key is re-read on each load; with no listener it keeps the previous value, null
        // before the first load.
        if (this.listener != null)
            this.adlibKey = this.listener.getAdlibKey();

        // A missing key is reported as 0 (AD_SDK_LOADING) before the context is checked.
        if (this.adlibKey == null) {
            this.reportError(0);
            return;
        }

        if (this.context == null) {
            this.reportError(505);
            return;
        }

        this.adlibRequest.mediaKey = this.adlibKey;
        this.adlibRequest.isHouseAd = onlyHouseAd;

        LogUtil.getInstance().logDebug(this.getClass(), "------------query (Dravibex) -----------");

        try {
            // INTRO and LOADING share code 7; a null or unlisted type matches no branch, so
            // nothing is requested and no listener method runs.
            if(dravibexType == DravibexConstans.DravibexType.ICON) {
            	this.adlibRequest.requestAd(100);
            }else if(dravibexType == DravibexConstans.DravibexType.BANNER) {
                this.adlibRequest.requestAd(5);
            }else if(dravibexType == DravibexConstans.DravibexType.INTERSTITIAL) {
                this.adlibRequest.requestAd(6);
            }else if(dravibexType == DravibexConstans.DravibexType.INTRO || dravibexType == DravibexConstans.DravibexType.LOADING) {
            	this.adlibRequest.requestAd(7);
            }else if (dravibexType == DravibexConstans.DravibexType.HOME_SECTION) {
            	this.adlibRequest.requestAd(8);
            } else if (dravibexType == DravibexConstans.DravibexType.VIRTUAL) {
            	this.adlibRequest.requestAd(9);
            } else if(dravibexType == DravibexConstans.DravibexType.INTERSTITIAL_OLD) {
                this.adlibRequest.requestAd(2);
            }
        } catch (Exception e) {
            // A throw from requestAd becomes 100, i.e. INTERNAL_ERROR.
            LogUtil.getInstance().logException(this.getClass(), e);
            this.reportError(100);
        }
    }

    public final void handleResult(Object obj) {
        this.loading = false;
        // Starting empty means a null listener falls to the final else and reports 100; a null
        // from parseResponse throws at equals and reports 0.
        String res = "";
        try {
            if (this.listener != null)
                res = this.listener.parseResponse(obj);

            // Parse codes map as "1" to 501 (no pak), "2" to 0, "3" to 500 (no engine), "4" to 502
            // (unsupported 3D), anything else to 100.
            if (res.equals("0")) {
                if (this.listener != null)
                    this.listener.notifyReceived();
            } else if (res.equals("1")) {
            	reportError(501);
            } else if (res.equals("2")) {
                this.reportError(0);
            } else if (res.equals("3")) {
                this.reportError(500);
            } else if (res.equals("4")) { //unsupport 3D engine
                this.reportError(502);
            } else {
                this.reportError(100);
            }

        } catch (Exception e) {
            LogUtil.getInstance().logException(this.getClass(), e);
            this.reportError(0);
        }
    }

    /**
     * Codes absent from the switch, e.g. 503, are dropped with no notification; 100, 400 and 900
     * all become INTERNAL_ERROR.
     */
    public final void reportError(int err) {
        this.loading = false;
        if (this.listener != null) {

            switch (err) {

                case 100:
                    this.listener.notifyFailed(AdError.INTERNAL_ERROR);
                    break;
                case 0:
                    this.listener.notifyFailed(AdError.AD_SDK_LOADING);
                    break;
                case 500:
                    this.listener.notifyFailed(AdError.DRAVIBEX_NO_ENGINE);
                    break;
                case 400:
                	this.listener.notifyFailed(AdError.INTERNAL_ERROR);
                    break;
                case 200:
                    this.listener.notifyFailed(AdError.NO_AD);
                    break;
                case 300:
                    this.listener.notifyFailed(AdError.NETWORK_ERROR);
                    break;
                case 504:
                	this.listener.notifyFailed(AdError.DRAVIBEX_NO_TYPE);
                    break;
                case 501:
                	this.listener.notifyFailed(AdError.DRAVIBEX_NO_PAK);
                    break;
                case 502:
                	this.listener.notifyFailed(AdError.DRAVIBEX_UNSUPPORTED_3D);
                    break;
                case 505:
                	this.listener.notifyFailed(AdError.DRAVIBEX_NO_CONTEXT);
                    break;
                case 900:
                	this.listener.notifyFailed(AdError.INTERNAL_ERROR);
                    break;
            }
        }
    }
}
