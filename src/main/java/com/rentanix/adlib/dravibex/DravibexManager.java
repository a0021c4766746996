/*
 * Runs Dravibex ad requests for AdLoader and keeps the local ad and engine files those ads need.
 * loadAd builds the request URL from the platform's common parameters and hashes it into a cache
 * key. A recent failure stored under that key answers the listener at once, with no network call.
 * Otherwise it posts through HttpRequestTask. The response Handler parses the first ad (or a
 * random one in demo mode) and maps its content URL to a local .pak path. It reports onAdReceived
 * only when that file exists with the server's size, and starts a download otherwise. checkEngine
 * and cleanOldResources keep the engine file current and clear engine files at most once a week.
 */
package com.rentanix.adlib.dravibex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.platform.AdConfig;
import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.FileDownloader;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import kr.co.dravibex.EngineManager;
import kr.co.dravibex.DravibexPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DravibexManager {
    private static DravibexManager instance = null;

    /**
     * Lazily creates the singleton. After release() clears it, the next call builds a new instance
     * with empty tables and a null context until AdLoader sets one again.
     */
    public static DravibexManager getInstance() {
        if (instance == null) {
            instance = new DravibexManager();
        }

        return instance;
    }

    /**
     * Package-private so AdLoader can set it. loadAd, getResourcePath and the Wi-Fi checks all
     * read this field, not a passed-in context.
     */
    Context context = null;
    private Hashtable<String, String> pathCache = new Hashtable<String, String>();
    /**
     * Keyed by the MD5 of the full request URL, so each distinct combination of key, type, prod,
     * count and house flag has its own back-off state.
     */
    private Hashtable<String, CacheEntry> cacheEntries = new Hashtable<String, CacheEntry>();

    /**
     * Drops both tables and the singleton reference. Callers must then go through getInstance()
     * again, because this object's tables are now null.
     */
    public final void release() {
        if (cacheEntries != null) {
            cacheEntries.clear();
            cacheEntries = null;
        }
        if (pathCache != null) {
            pathCache.clear();
            pathCache = null;
        }

        instance = null;
    }

    /**
     * Expects params shaped like AdLoader's: adListener, url, mediaKey, type, count and prod are
     * all required. isHouseAd and isDemo are optional. A missing key throws, is caught at the end
     * and reported as 100.
     */
    public final void loadAd(final JSONObject params) {
        try {
            final AdListener listener = (AdListener) params.get("adListener");
            String url = params.getString("url");
            String mediaKey = params.getString("mediaKey");
            int type = params.getInt("type");
            int count = params.getInt("count");
            int prod = params.getInt("prod");

            // A zero count or a missing listener ends the call silently, with no callback.
            if (url == null) {
                return;
            }
            if (mediaKey == null) {
                return;
            }
            if (count == 0) {
                return;
            }
            if (listener == null) {
                return;
            }

            final Uri.Builder builder = AdPlatform.getInstance().buildCommonParams(context);

            builder.appendQueryParameter("key", mediaKey);
            builder.appendQueryParameter("type", new StringBuilder(String.valueOf(type)).toString());
            builder.appendQueryParameter("prod", new StringBuilder(String.valueOf(prod)).toString());
            builder.appendQueryParameter("count", new StringBuilder(String.valueOf(count)).toString());
            builder.appendQueryParameter("engine", AdConstants.DRAVIBEX_ENGINE_VERSION);

            // isNull guards the optional flag, so requests without isHouseAd simply omit house=Y.
            if (!params.isNull("isHouseAd") && params.getBoolean("isHouseAd")) {
                builder.appendQueryParameter("house", "Y");
            }

            // The URL is built here only to produce the cache key; the HTTP call itself gets the
            // base url and the builder separately.
            String fullUrl = new StringBuilder(String.valueOf(url)).append("?").append(builder.build().getEncodedQuery()).toString();

            final String cacheKey = AdPlatform.md5(fullUrl);

            // The no-argument Handler binds to the calling thread's Looper, so loadAd has to run
            // on a thread that has one. Both HTTP results are delivered back on that thread.
            final Handler handler = new Handler() {
                public final void handleMessage(Message msg) {
                    AdListener listener = null;

                    try {
                        // The listener is read from params again, so a no-op listener placed there
                        // by AdLoader is the one that receives these callbacks.
                        listener = (AdListener) params.get("adListener");
                    } catch (JSONException e) {
                    }

                    switch (msg.what) {
                    case 1:
                        LogUtil.getInstance().logError(getClass(), "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));

                        // Connection failures are always recorded as 300, which is the only code
                        // that uses the rolling NETWORK_INTERVAL back-off.
                        int errorType = 300;

                        try {
                            CacheEntry entry = new CacheEntry();
                            entry.persistent = false;
                            entry.errorCode = errorType;
                            entry.timestamp = new Date();

                            // Each consecutive 300 failure moves one step further through
                            // NETWORK_INTERVAL and wraps to 0 after the last step. With three
                            // intervals, the steps run 0, 1, 2, 0.
                            if (errorType == 300) {
                                CacheEntry rollingEntry = cacheEntries.get(cacheKey);

                                if (rollingEntry != null) {
                                    if (rollingEntry.retryStep < AdConstants.NETWORK_INTERVAL.length - 1) {
                                        entry.retryStep = rollingEntry.retryStep + 1;
                                    } else {
                                        entry.retryStep = 0;
                                    }
                                }
                            }

                            // The new entry replaces the previous one, so only the latest failure
                            // time and step are kept for this key.
                            cacheEntries.put(cacheKey, entry);
                        } catch (Exception e) {
                        }

                        if (listener != null) {
                            listener.onAdFailed(300);
                        }
                        break;
                    case 2:
                        LogUtil.getInstance().logDebug(getClass(), "HTTP Connection : Success");

                        String data = (String) msg.obj;
                        boolean isError = false;

                        try {
                            JSONObject jsonObj = new JSONObject(data);
                            String resultCode = jsonObj.getString("result");

                            // Any result other than "0", or an empty ads array, ends with a single
                            // onAdFailed(200).
                            if (resultCode.equals("0")) {
                                JSONObject header = jsonObj.getJSONObject("data");
                                int interval = header.getInt("interval");

                                boolean isDemo = !params.isNull("isDemo") && params.getBoolean("isDemo");

                                int prod = params.getInt("prod");

                                JSONArray ads = header.getJSONArray("ads");

                                if (ads == null || ads.length() == 0) {
                                    isError = true;
                                } else {
                                    int index = 0;

                                    // Demo requests pick a random ad from the list; normal
                                    // requests always use the first one.
                                    if (isDemo) {
                                        index = new Random().nextInt(ads.length());
                                    }

                                    JSONObject adData = ads.getJSONObject(index);

                                    // The do/while(false) block only serves as a breakable block.
                                    // Each break skips the trailing onAdFailed(200), which is
                                    // reached only when no local path could be resolved.
                                    do {
                                        JSONObject contents = adData.getJSONObject("contents");
                                        long serverPakSize = contents.getInt("length");
                                        String contentsUrl = contents.getString("main");

                                        // An empty path comes back for an unknown prod or an
                                        // unusable file name in the content URL.
                                        String path = getResourcePath(contentsUrl, prod);

                                        LogUtil.getInstance().logDebug(DravibexManager.this.getClass(), "[parseContents] url:" + contentsUrl + ", path:" + path + " ->  serverPakSize : " + serverPakSize);

                                        if (path != null && !path.equals("")) {
                                            File f = new File(path);

                                            if (f.exists()) {
                                                long localPakSize = f.length();

                                                LogUtil.getInstance().logDebug(
                                                    DravibexManager.this.getClass(),
                                                    "[parseContents] path:" + path + " ->  localPakSize : " + localPakSize + ", serverPakSize : "
                                                        + serverPakSize);

                                                // A size of 0 or less from the server skips the size
                                                // check, so any existing local file is accepted.
                                                if (serverPakSize > 0 && localPakSize != serverPakSize) {
                                                    if (listener != null) {
                                                        listener.onAdFailed(200);
                                                    }

                                                    // The download is skipped only when the config is
                                                    // Wi-Fi-only and Wi-Fi is off. The next request will
                                                    // then find the file still stale and fail again.
                                                    if (!AdPlatform.getInstance().adConfig.isWifiOnly() || AdPlatform.getInstance().isWifiConnected(context)) {
                                                        new FileDownloader().downloadToFile(contentsUrl, path);
                                                    }

                                                    break;
                                                }

                                                // The success payload gives the listener the local
                                                // .pak path, the server's size and the full ad JSON.
                                                JSONObject adInfo = new JSONObject();
                                                adInfo.put("pak_path", path);
                                                adInfo.put("length", serverPakSize);
                                                adInfo.put("ad", adData);

                                                if (listener != null) {
                                                    listener.onAdReceived(adInfo);
                                                }
                                            } else {
                                                // A missing file reports 501 rather than 200, and a
                                                // download to the resolved path starts under the
                                                // same Wi-Fi rule.
                                                if (listener != null) {
                                                    listener.onAdFailed(501);
                                                }

                                                if (!AdPlatform.getInstance().adConfig.isWifiOnly() || AdPlatform.getInstance().isWifiConnected(context)) {
                                                    new FileDownloader().downloadToFile(contentsUrl, path);
                                                }
                                            }

                                            break;
                                        }

                                        if (listener != null) {
                                            listener.onAdFailed(200);
                                        }

                                    } while (false);
                                }
                            } else {
                                isError = true;
                            }

                            if (isError && listener != null) {
                                listener.onAdFailed(200);
                            }
                        } catch (Exception e) {
                            // Malformed JSON or a missing field lands here. The failure is cached
                            // as 400, so its entry keeps retryStep 0 and blocks repeat requests
                            // for the fixed ttl instead.
                            LogUtil.getInstance().logError(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());

                            int parseErrorType = 400;

                            try {
                                CacheEntry entry = new CacheEntry();
                                entry.persistent = false;
                                entry.errorCode = parseErrorType;
                                entry.timestamp = new Date();

                                if (parseErrorType == 300) {
                                    CacheEntry rollingEntry = cacheEntries.get(cacheKey);

                                    if (rollingEntry != null) {
                                        if (rollingEntry.retryStep < AdConstants.NETWORK_INTERVAL.length - 1) {
                                            entry.retryStep = rollingEntry.retryStep + 1;
                                        } else {
                                            entry.retryStep = 0;
                                        }
                                    }
                                }

                                cacheEntries.put(cacheKey, entry);
                            } catch (Exception e2) {
                            }

                            if (listener != null) {
                                listener.onAdFailed(400);
                            }
                        }

                        break;
                    }
                }
            };

            // When true, the cached error has already been reported and the network call is
            // skipped.
            boolean isCondition = false;

            if (cacheEntries.containsKey(cacheKey)) {
                CacheEntry entry = cacheEntries.get(cacheKey);  // Cache Key 값으로 CacheEntry 가져오기
                Date nowTime = new Date();

                // A persistent entry is removed whether or not its persistentTtl has passed, so it
                // never blocks the request.
                if (entry.persistent) {  // 만료날짜가 있는 경우
                    if (entry.timestamp.getTime() < nowTime.getTime() - 1000 * entry.persistentTtl) {
                        cacheEntries.remove(cacheKey);
                    } else {
                        cacheEntries.remove(cacheKey);
                    }
                } else { // 만료날짜가 없는 경우 : 시간마다 갱신되어야 할 정보
                    // A 300 entry blocks while it is younger than NETWORK_INTERVAL[retryStep]
                    // seconds. It is not removed once it expires, so its retryStep carries into
                    // the next failure.
                    if (entry.errorCode == 300) {
                        if (entry.timestamp.getTime() >= nowTime.getTime()
                            - 1000 * AdConstants.NETWORK_INTERVAL[entry.retryStep]) {
                            isCondition = true;

                            if (listener != null) {
                                listener.onAdFailed(entry.errorCode);
                            }
                        }
                    } else {
                        // Other errors block for ttl seconds (60 by default) and are then removed.
                        // For example, a 400 stored 30 s ago answers onAdFailed(400) at once; at
                        // 61 s it is dropped and the request goes out.
                        if (entry.timestamp.getTime() < nowTime.getTime() - 1000 * entry.ttl) {
                            cacheEntries.remove(cacheKey);
                        } else {
                            isCondition = true;

                            if (listener != null) {
                                listener.onAdFailed(entry.errorCode);
                            }
                        }
                    }
                }
            }

            if (isCondition) {
                return;
            }

            // The request is sent as a POST, with the builder's query parameters sent separately
            // from the base url.
            HttpRequestTask connector = new HttpRequestTask(handler);
            connector.execute(url, builder, HttpRequestTask.RequestMethod.POST);

        } catch (Exception e) {
            // The listener is fetched again because the failure may have happened before the local
            // variable was assigned.
            try {
                AdListener listener = (AdListener) params.get("adListener");
                if (listener != null)
                    listener.onAdFailed(100);
            } catch (Exception e2) {
            }
            LogUtil.getInstance().logException(getClass(), e);
        }
    }

    /**
     * Returns the last path segment cut at the first underscore, or at ".pak" when there is no
     * underscore. For example, ".../abc_123.pak" gives "abc" and ".../abc.pak" gives "abc". A name
     * with neither an underscore after the first character nor ".pak" makes substring throw and
     * yields "".
     */
    private static String getPakName(String url) {
        String pakName = "";
        do {
            try {
                pakName = url.substring(url.lastIndexOf("/") + 1);

                if (pakName.indexOf("_") > 0) {
                    pakName = pakName.substring(0, pakName.indexOf("_"));
                    break;
                }

                pakName = pakName.substring(0, pakName.indexOf(".pak"));
                break;
            } catch (Exception e) {
            }

            pakName = "";
        } while (false);

        return pakName;
    }

    /**
     * Returns the part of the last path segment after the first underscore, or the whole segment
     * when there is no underscore past the first character. For example, ".../abc_123.pak" gives
     * "123.pak" and ".../abc.pak" gives "abc.pak".
     */
    private static String getFileSuffix(String url) {
        String fileSuffix = "";

        try {
            fileSuffix = url.substring(url.lastIndexOf("/") + 1);

            if (fileSuffix.indexOf("_") > 0) {
                fileSuffix = fileSuffix.substring(fileSuffix.indexOf("_") + 1);
            }
        } catch (Exception e) {
            fileSuffix = "";
        }

        return fileSuffix;
    }

    /**
     * Accepts only a single non-empty name that is not "." or ".." and contains no separator, so
     * the joined path stays inside the product folder.
     */
    private static boolean isPathSegment(String name) {
        return name != null && !name.equals("") && !name.equals(".") && !name.equals("..")
            && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Maps a content URL and product code to dir/pakName/fileSuffix under the Dravibex folder. For
     * example, prod 1 with ".../abc_123.pak" gives resourceDir + "/banner/abc/123.pak".
     */
    private String getResourcePath(String contentsUrl, int prod) {
        String path = "";
        String dir = "";

        String pakName = getPakName(contentsUrl);
        String fileSuffix = getFileSuffix(contentsUrl);
        String resourceDir = AdPlatform.getInstance().getDravibexDir(context);

        do {
            try {
                switch (prod) {
                case 1:
                case 5:
                    dir = resourceDir + "/banner";
                    break;
                case 2:
                case 6:
                    dir = resourceDir + "/inters";
                    break;
                case 100:
                    dir = resourceDir + "/icon";
                    break;
                case 7:
                    dir = resourceDir + "/intro";
                    break;
                case 8:
                    dir = resourceDir + "/section";
                    break;
                case 9:
                    dir = resourceDir + "/virtual";
                    break;
                // Unknown product codes return "" immediately, which loadAd reports as
                // onAdFailed(200).
                default:
                    path = "";
                    return path;
                }

                if (!isPathSegment(pakName) || !isPathSegment(fileSuffix)) {
                    break;
                }

                path = dir + "/" + pakName + "/" + fileSuffix;
            } catch (Exception e) {
                path = "";
            }
        } while (false);

        return path;
    }

    /**
     * Skips all work when the configured ad size is 0x0, or when the config is Wi-Fi-only and
     * Wi-Fi is off. Otherwise it downloads the engine if the file is missing or its size differs
     * from a positive configured length.
     */
    public final void checkEngine(Context context) {
        try {
            AdConfig config = AdPlatform.getInstance().adConfig;

            LogUtil.getInstance().logDebug(getClass(), "setDravibexSource - engine path ::: " + AdlibConfig.getInstance().getEnginePath());
            LogUtil.getInstance().logDebug(getClass(), "setDravibexSource - engine version ::: 1126");
            LogUtil.getInstance().logDebug(getClass(), "setDravibexSource - engine length ::: " + config.getEngineLength());

            if (config.getAdHeight() == 0 && config.getAdWidth() == 0) {
                LogUtil.getInstance().logDebugMode(getClass(), "The 3D advertising of Adlib is disable!");

                return;
            }

            if (AdPlatform.getInstance().adConfig.isWifiOnly() && !AdPlatform.getInstance().isWifiConnected(this.context)) {
                return;
            }

            File f = new File(AdlibConfig.getInstance().getEnginePath());

            // This stored flag chooses between downloadEngine with mode 2 and downloadEngineAuto
            // for both the stale-file and the missing-file case.
            boolean unSupportedEngine = DravibexPrefs.getInstance().getFlag(this.context, "unSupportedEngine");

            if (f.exists()) {
                long localPakSize = f.length();

                if (config.getEngineLength() > 0 && localPakSize != config.getEngineLength()) {
                    if (unSupportedEngine) {
                        new FileDownloader().downloadEngine(context, AdPlatform.getInstance().adConfig.getEngineUrl(), 2);
                    } else {
                        new FileDownloader().downloadEngineAuto(context, AdPlatform.getInstance().adConfig.getEngineUrl());
                    }
                }
            } else {
                if (unSupportedEngine) {
                    new FileDownloader().downloadEngine(context, AdPlatform.getInstance().adConfig.getEngineUrl(), 2);
                } else {
                    new FileDownloader().downloadEngineAuto(context, AdPlatform.getInstance().adConfig.getEngineUrl());
                }
            }

        } catch (Exception e) {
            LogUtil.getInstance().logException(getClass(), e);
        }
    }

    /**
     * Clears the engine files at most once every 604800000 ms (7 × 24 × 3600 × 1000, one week).
     * The timestamp is saved before clearing.
     */
    public final void cleanOldResources(Context context) {
        Date nowTime = new Date();
        long curTime = nowTime.getTime();
        long lastDeleteTime = AdPlatform.getInstance().getPrefLong(context, "3D_resouce_delete_date");

        // A stored value of 0 means no earlier clean, so the first call clears at once and starts
        // the weekly timer.
        if (lastDeleteTime == 0) {
            LogUtil.getInstance().logDebug(getClass(), "Dravibex deleteResource : " + lastDeleteTime);

            AdPlatform.getInstance().savePrefLong(context, "3D_resouce_delete_date", curTime);
            EngineManager.getInstance().clearEngineFiles(context);
        } else if (curTime - lastDeleteTime >= 604800000L) {
            AdPlatform.getInstance().savePrefLong(context, "3D_resouce_delete_date", curTime);

            LogUtil.getInstance().logDebug(getClass(), "Dravibex deleteResource : " + lastDeleteTime);

            EngineManager.getInstance().clearEngineFiles(context);
        }
    }
}
