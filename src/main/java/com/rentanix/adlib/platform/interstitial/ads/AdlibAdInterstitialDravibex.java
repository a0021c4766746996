/*
 * Hosts a content view that loads a package from engine and contents paths given in the ad JSON,
 * and turns the view's trigger callbacks into user actions and report requests. loadAd reads the
 * timing and interaction limits, the rule object and the report URL templates from the "ad"
 * object, then hands the paths to the view; a result code of "0" counts as success. Attaching to a
 * window sends the impression request, and sendReport stays blocked until that request's handler
 * sees message 2. Triggers start a one-second tick counter that reports the view duration once,
 * send index taps to performAction, and hide the ad on closing codes. hideAd tears down the view
 * and the ticker, after which triggers are ignored.
 */
package com.rentanix.adlib.platform.interstitial.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibInterstitialView;
import com.rentanix.adlib.dravibex.view.ViewDravibexOld;
import com.rentanix.adlib.dravibex.view.DravibexTriggerListener;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.dravibex.DravibexPrefs;

import org.json.JSONObject;

/**
 * Interstitial that hosts a dravibex view. It fills URL templates to report view duration and
 * per-index interaction counts.
 */
public class AdlibAdInterstitialDravibex extends AdlibInterstitialView implements DravibexTriggerListener {

    /**
     * Passed to the landing-URL opener when action 05 fires.
     */
    private String adUnitId = null;

    private String impressionUrl = null;
    /**
     * Template filled with {START}, {END} and either {DURATION} or {IRCNT} by sendReport.
     */
    private String viewReportUrl = null;
    /**
     * Template whose {IDX01} to {IDX10} placeholders receive the ten per-index counts.
     */
    private String interactionReportUrl = null;

    /**
     * Holds what loadContents returned; only "0" keeps the ad.
     */
    private String resultCode = "";

    /**
     * Incremented once per second on the main thread; reaching displayTimeSec sends the duration
     * report.
     */
    private int elapsedTicks = 0;
    /**
     * Overwritten by "cg_time" when present; 3 is kept otherwise.
     */
    private int displayTimeSec = 3;
    private TimerTask tickTask = null;
    private Timer ticker = null;
    /**
     * Ticks are counted only while this is false.
     */
    private boolean stopped = false;
    /**
     * Overwritten by "cg_ircnt". The count report goes out when the running total equals this
     * exactly, so at most once per load, and never when it is 0 or less.
     */
    private int interactionThreshold = 1;
    /**
     * Slot idx-1 counts taps on index idx, for idx 1 to 10; other indexes throw inside
     * performAction and are logged.
     */
    private int[] interactionCounts = new int[10];

    /**
     * Set once any interaction is counted; an aNo 100 / "8" trigger sends the interaction report
     * only when this is true.
     */
    private boolean interacted = false;
    /**
     * Maps "idx<N>" keys to objects holding "action_no" and "action_value".
     */
    private JSONObject ruleJson = null;

    /**
     * Set when the ticker starts and fills {START}; stays null, leaving {START} unfilled, if no
     * ticker ever started.
     */
    private String startTime = null;
    private String endTime = null;

    /**
     * Formats 14-digit timestamps, year through second, in the device's default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Set by the impression request's handler; until then sendReport logs an error and sends
     * nothing.
     */
    private boolean impressionReady = false;
    public ViewDravibexOld dravibexView;

    public AdlibAdInterstitialDravibex(Context context, String adUnitId) {
        super(context);

        DravibexPrefs.getInstance().checkVersion(context);

        this.adUnitId = adUnitId;

        if (dravibexView == null)
            dravibexView = new ViewDravibexOld(this.context, null);

        this.addView(dravibexView);
    }


    /**
     * Cancelling and then purging removes the task from the timer queue; clearing both fields lets
     * a later "2" trigger start a fresh ticker.
     */
    private void cancelTicker() {
        try {
            if (ticker != null) {
                ticker.cancel();
                ticker.purge();
                ticker = null;
            }

            if (tickTask == null)
                return;
            tickTask = null;
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the rule for the index, e.g. indexNo "3" reads ruleJson "idx3". A missing rule or
     * key is logged and leaves the action code null, so nothing happens.
     */
    private void performAction(String indexNo) {
        String advrtsActnCd = null;
        String actnVal = null;

        try {
            advrtsActnCd = ruleJson.getJSONObject("idx" + indexNo).getString("action_no");
            actnVal = ruleJson.getJSONObject("idx" + indexNo).getString("action_value");

        } catch (Exception e) {
            LogUtil.getInstance().logException(getClass(), e);
        }

        LogUtil.getInstance().logDebug(getClass(), "[GI] performAction indexNo : " + indexNo + ", advrts_actn_cd : " + advrtsActnCd + ", actn_val : " + actnVal);
        if (advrtsActnCd == null)
            return;

        // Codes 01, 02, 04 and 06 take no action.
        if (advrtsActnCd.equals("01") || advrtsActnCd.equals("02")) {

        } else if (advrtsActnCd.equals("03")) {
            if (!actnVal.equals("")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actnVal));
                // NEW_TASK is required to start an activity from a context that is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else if (advrtsActnCd.equals("04")) {

        } else if (advrtsActnCd.equals("05")) {
            if (!actnVal.equals("")) {
                AdPlatform.getInstance().openLandingUrl(context, actnVal, adUnitId, 4, 2, 3);
            }
        } else if (advrtsActnCd.equals("06")) {

        } else if (advrtsActnCd.equals("07")) {
            // Example: index "3" increments slot 2; if it is the first tap, the sum is 1, and with
            // a threshold of 1 the count report is sent with 1.
            try {
                int cnt = 0;
                int idx = Integer.parseInt(indexNo);
                interactionCounts[idx - 1]++;

                for (int i = 0; i < interactionCounts.length; i++) {
                    cnt = cnt + interactionCounts[i];
                }

                if (cnt > 0)
                    interacted = true;

                LogUtil.getInstance().logDebug(getClass(), "interactionCnt >> " + cnt + ", chkInteractionCnt >>" + interactionThreshold);

                if (cnt == interactionThreshold)
                    sendReport(0, cnt);
            } catch (Exception e) {
                LogUtil.getInstance().logException(getClass(), e);
            }
        }
    }

    /**
     * aNo 100 carries an event code in vUrl, aNo 200 carries an index number for performAction,
     * and aNo 400 with codes 1 to 4 or 9 hides the ad.
     */
    @Override
    public final void onTrigger(int aNo, String vUrl) {
        LogUtil.getInstance().logDebug(getClass(), "[GI] " + "onTrigger" + " message : " + vUrl + ", result : " + aNo);

        if (dravibexView == null) {
            return;
        }
        if (aNo == 100) {
            if (vUrl.equals("1")) {
                View view = new View(context);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
                view.setLayoutParams(lp);
                view.setVisibility(View.INVISIBLE);

            } else if (vUrl.equals("2")) {

                // Only the first "2" starts the ticker; repeats are ignored while it runs.
                if (tickTask == null) {
                    elapsedTicks = 0;
                    tickTask = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's background thread, so each tick is
                            // posted to the main looper, where counting, reporting and cancelling
                            // happen.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    if (!stopped) {
                                        elapsedTicks++;

                                        // With displayTimeSec 3, the third tick, about three
                                        // seconds in, sends duration 3 and stops the ticker; a
                                        // value of 0 or less never matches, so ticks continue
                                        // until hideAd.
                                        if (elapsedTicks == displayTimeSec) {
                                            sendReport(1, elapsedTicks);
                                            cancelTicker();
                                        }
                                    }
                                }
                            });
                        }
                    };

                    ticker = new Timer();
                    // First tick after one second, then one every second.
                    ticker.schedule(tickTask, 1000, 1000);

                    startTime = dateFormat.format(new Date());
                }
            } else if (vUrl.equals("3")) {

            } else if (vUrl.equals("4")) {

            } else if (vUrl.equals("5")) {

            } else if (vUrl.equals("6")) {
                hideAd();
            } else if (vUrl.equals("7")) {
                hideAd();
            } else if (vUrl.equals("8")) {
                if (interacted) {
                    sendInteractionReport();
                }
            } else if (vUrl.equals("9")) {
                hideAd();
            }
        } else if (aNo == 200) {
            performAction(vUrl);
        } else if (aNo == 400) {
            if (vUrl.equals("1")) {
                hideAd();
            } else if (vUrl.equals("2")) {
                hideAd();
            } else if (vUrl.equals("3")) {
                hideAd();
            } else if (vUrl.equals("4")) {
                hideAd();
            } else if (vUrl.equals("9")) {
                hideAd();
            }
        }
    }

    /**
     * Flag 0 fills {IRCNT} and flag 1 fills {DURATION} in the same template; the placeholder for
     * the other flag stays in the URL.
     */
    private void sendReport(int flag, int durationOrCntVal) {
        try {
            if (!impressionReady) {
                LogUtil.getInstance().logErrorMode(getClass(), "Failed to send 3D Ad impression.");
                return;
            }

            if (viewReportUrl == null)
                return;

            endTime = dateFormat.format(new Date());

            String reportUrl = viewReportUrl;

            if (startTime != null)
                reportUrl = reportUrl.replace("{START}", "" + startTime);

            if (endTime != null)
                reportUrl = reportUrl.replace("{END}", "" + endTime);

            switch (flag) {
                case 0:
                    reportUrl = reportUrl.replace("{IRCNT}", "" + durationOrCntVal);
                    break;
                case 1:
                    reportUrl = reportUrl.replace("{DURATION}", "" + durationOrCntVal);
                    break;
                default:
                    break;
            }

            if (reportUrl == null)
                return;

            LogUtil.getInstance().logDebug(getClass(), "[GI] " + "sendReport" + " [" + flag + "] : " + reportUrl);
            // Sent as a GET with no handler, so its result is not checked.
            new HttpRequestTask().execute(reportUrl, null, HttpRequestTask.RequestMethod.GET);

        } catch (Exception e) {
            LogUtil.getInstance().logException(getClass(), e);
        }
    }

    /**
     * Indexes 1 to 9 use two-digit placeholders, so slot 0 fills {IDX01} and slot 9 fills {IDX10}.
     */
    private void sendInteractionReport() {
        try {
            if (interactionReportUrl == null)
                return;

            String reportUrl = interactionReportUrl;
            for (int i = 0; i < interactionCounts.length; i++) {
                if (i < 9)
                    reportUrl = reportUrl.replace("{IDX0" + (i + 1) + "}", "" + interactionCounts[i]);
                else
                    reportUrl = reportUrl.replace("{IDX" + (i + 1) + "}", "" + interactionCounts[i]);
            }

            LogUtil.getInstance().logDebug(getClass(), "[GI] " + "sendReport" + " [" + "transInteractionURL" + "] : " + reportUrl);
            new HttpRequestTask().execute(reportUrl, null, HttpRequestTask.RequestMethod.GET);
        } catch (Exception e) {
            LogUtil.getInstance().logException(getClass(), e);
        }
    }

    /**
     * Expects a JSONObject with an "ad" object and "pak_path". Optional fields keep their defaults
     * when missing, but a missing "imp" throws, so the method returns false without hiding the ad.
     */
    @Override
    public final boolean loadAd(Object object) {

        try {
            JSONObject rootObj = (JSONObject) object;
            JSONObject rsObj = rootObj.getJSONObject("ad");

            try {
                displayTimeSec = rsObj.getInt("cg_time");
            } catch (Exception e) {
            }

            try {
                interactionThreshold = rsObj.getInt("cg_ircnt");
            } catch (Exception e) {
            }

            impressionUrl = rsObj.getString("imp");

            try {
                ruleJson = rsObj.getJSONObject("rule");
            } catch (Exception e) {
            }

            try {
                viewReportUrl = rsObj.getString("view");
            } catch (Exception e) {
            }

            try {
                interactionReportUrl = rsObj.getString("interaction");
            } catch (Exception e) {
            }

            AdlibConfig.getInstance().getEnginePath();
            String engPath = AdlibConfig.getInstance().getEnginePath();

            LogUtil.getInstance().logDebug(getClass(), "i ver >>> " + "1126");
            LogUtil.getInstance().logDebug(getClass(), "i path >>> " + engPath);
            LogUtil.getInstance().logDebug(getClass(), "i pakpath >>> " + rootObj.getString("pak_path"));

            // A null engine path hides the ad and fails the load.
            if (engPath == null || rootObj.getString("pak_path") == null) {
                hideAd();
                return false;
            }


            Map param = new HashMap();
            param.put("ENGINE_VERSION", "1126");
            param.put("ENGINE_PATH", AdlibConfig.getInstance().getEnginePath());
            param.put("CONTENTS_PATH", rootObj.getString("pak_path"));

            // context must be an Activity. Otherwise the cast throws and loadAd returns false.
            resultCode = dravibexView.loadContents((Activity) context, this, param);

            LogUtil.getInstance().logDebug(getClass(), "[GI] rlt : " + resultCode);
            // Any other result, including null, removes the view.
            if (resultCode != null && resultCode.equals("0")) {
                return true;
            } else {
                hideAd();
            }

        } catch (Exception e) {
            LogUtil.getInstance().logException(getClass(), e);
        }
        return false;
    }

    @Override
    public final void showAd() {

    }

    /**
     * Cancelling the ticker here means no duration report is sent after the ad is closed.
     */
    @Override
    public final void hideAd() {
        try {
            if (dravibexView != null) {
                // After this, dravibexView is null, so onTrigger ignores later events and hideAd
                // does nothing the second time.
                this.removeView(dravibexView);

                dravibexView.onPause();
                dravibexView.onDestroy();
                dravibexView = null;
            }
        } catch (Exception e) {
        }
        cancelTicker();
    }

    /**
     * Each attach sends the impression GET. The Handler binds to the calling thread's looper, so
     * impressionReady is set there when the task delivers what 2.
     */
    @Override
    protected void onAttachedToWindow() {
        try {
            if (impressionUrl != null) {
                Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 2:
                                impressionReady = true;
                        }
                    }
                };

                new HttpRequestTask(handler).execute(impressionUrl, null, HttpRequestTask.RequestMethod.GET);
            }
        } catch (Exception e) {
        }
        super.onAttachedToWindow();
    }

}
