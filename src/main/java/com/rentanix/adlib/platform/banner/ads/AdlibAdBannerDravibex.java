/*
 * Shows a 3D banner by turning engine events from DravibexViewLoader into view changes and
 * tracking requests. Events arrive in onTrigger: a loading request opens the pak at packagePath,
 * and the first play request stamps startTime, sends imp, shows this view in the banner and
 * schedules the timed view report. Content actions go through performAction, and every close or
 * error event ends in loadFailed. The public fields are read at the time of each event, and
 * reports go out only once startTime is set.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import kr.co.dravibex.DravibexConstans.ContentsEvent;
import kr.co.dravibex.DravibexViewListener;
import kr.co.dravibex.DravibexViewLoader;

import org.json.JSONObject;

/**
 * 3D banner: the engine's view (DravibexViewLoader) playing the ad's pak. The impression goes out
 * when it plays, the view report after cgTime seconds, the interaction report once cgIrCount
 * rule actions were counted; a landing action opens the landing page.
 */
public class AdlibAdBannerDravibex extends FrameLayout implements DravibexViewListener {
    public Context context = null;
    /**
     * Seconds from the first play to the view report; the same number fills {DURATION}.
     */
    public int cgTime = 3;
    /**
     * Interaction total at which the count report is sent; it must equal the total exactly, so it
     * fires once per batch of counts.
     */
    public int cgIrCount = 1;
    public String imp = null;
    /**
     * Holds "idxNN" keys whose objects carry action_no and action_value, read by performAction.
     */
    public JSONObject rule = null;
    /**
     * URL template shared by the view report and the interaction-count report; sendReport fills
     * {START} and {END} in both.
     */
    public String viewInfo = null;
    /**
     * URL template with {IDX01} to {IDX10} placeholders, sent from loadFailed.
     */
    public String interaction = null;
    public String packagePath = null;
    public DravibexViewLoader viewLoader = null;
    final AdlibAdBanner banner;
    final String mediaKey;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Gives the 14-digit local timestamps put into {START} and {END}.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * One slot per rule index 01 to 10; index NN goes into slot NN-1.
     */
    private final int[] interactionCounts = new int[10];
    /**
     * Set on the first play request only; while null, sendReport drops every report.
     */
    private String startTime = null;

    public AdlibAdBannerDravibex(AdlibAdBanner banner, Context context, String mediaKey) {
        super(context);
        this.context = context;
        this.banner = banner;
        this.mediaKey = mediaKey;
    }

    @Override
    public void onTrigger(ContentsEvent event) {
        LogUtil.getInstance().logDebug(getClass(), "onTrigger : " + event + " " + event.getValue());
        switch (event) {
        case LOADING_REQUEST:
            viewLoader.openApp(packagePath, "");
            break;
        case PLAY_REQUEST:
            // A repeated play request is ignored, so the impression and view report go out once
            // per view.
            if (startTime != null) break;
            startTime = dateFormat.format(new Date());
            if (imp != null) new HttpRequestTask().execute(imp, null, HttpRequestTask.RequestMethod.GET);
            // The banner is marked successful and animated only when removeChildrenExcept returns
            // true, but the view report is scheduled either way.
            if (AdPlatform.getInstance().removeChildrenExcept(this, banner)) {
                banner.onAdSuccess(AdPlatform.getInstance().adConfig.getBannerRefreshSeconds());
                banner.startAnimation(this);
            }
            // Posted on the main-thread timer so that loadFailed can cancel it; with the default
            // cgTime of 3 it runs 3000 ms after the play.
            timer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (viewInfo != null) sendReport(viewInfo.replace("{DURATION}", String.valueOf(cgTime)));
                }
            }, cgTime * 1000L);
            break;
        case CONTENTS_ACTION:
            performAction(event.getValue());
            break;
        case CLOSE_BUTTON:
        case CONTENTS_CLOSE:
        case FORCE_CLOSE_ENGINE_ERROR:
        case FORCE_CLOSE_CONTENTS_ERROR:
        case FORCE_CLOSE_NO_ENGINE:
        case ERROR_DLL_1:
        case ERROR_DLL_2:
        case ERROR_DLL_3:
        case ERROR_DLL_4:
        case ERROR_DLL_9:
        case ERROR_UNSUPPORTED_OPENGL:
            loadFailed();
            break;
        default:
            break;
        }
    }

    /** A rule index ("NN") runs its rule: 05 opens its landing page, 07 and 11 count; a URL opens. */
    private void performAction(String value) {
        if (value == null || value.length() < 2) return;
        String landing = value;
        // For example, "03" reads rule.idx03; a missing rule or entry, or any code other than 05,
        // 07 and 11, does nothing. A longer value is opened as a URL as it stands.
        if (value.length() == 2) {
            JSONObject action = rule == null ? null : rule.optJSONObject("idx" + value);
            if (action == null) return;
            String code = action.optString("action_no");
            landing = action.optString("action_value");
            if (code.equals("07") || code.equals("11")) {
                countInteraction(value);
                return;
            }
            if (!code.equals("05") || landing.equals("")) return;
        }
        // The banner hears of the click only when openLandingUrl reports that it opened the page.
        if (AdPlatform.getInstance().openLandingUrl(context, landing, mediaKey, AdConstants.AD_3D_TYPE,
                AdConstants.DRAVIBEX_BANNER, AdConstants.DRAVIBEX_AD_TYPE)) {
            banner.notifyAdEvent();
        }
    }

    private void countInteraction(String index) {
        try {
            // For "07" this bumps slot 6; a non-numeric index, or one outside 01 to 10, throws and
            // the action is dropped uncounted.
            interactionCounts[Integer.parseInt(index) - 1]++;
        } catch (Exception e) {
            return;
        }
        int total = 0;
        for (int count : interactionCounts) total += count;
        // Example: with cgIrCount 2, the second counted action sends viewInfo with {IRCNT} set to
        // 2; later actions push the total past 2 and send nothing more.
        if (total == cgIrCount && viewInfo != null) sendReport(viewInfo.replace("{IRCNT}", String.valueOf(total)));
    }

    private void sendReport(String template) {
        if (startTime == null) return;
        String url = template.replace("{START}", startTime).replace("{END}", dateFormat.format(new Date()));
        new HttpRequestTask().execute(url, null, HttpRequestTask.RequestMethod.GET);
    }

    /** Sends the per-index interaction counts, when the ad has that report and any were counted. */
    private void sendInteractionReport() {
        if (interaction == null) return;
        String url = interaction;
        int total = 0;
        for (int i = 0; i < interactionCounts.length; i++) {
            total += interactionCounts[i];
            // %02d makes slot 0 fill {IDX01} and slot 9 fill {IDX10}.
            url = url.replace(String.format("{IDX%02d}", i + 1), String.valueOf(interactionCounts[i]));
        }
        if (total > 0) new HttpRequestTask().execute(url, null, HttpRequestTask.RequestMethod.GET);
        // Counts are cleared even when nothing was sent, so a later view starts from zero.
        Arrays.fill(interactionCounts, 0);
    }

    /** The ad did not show, or ended: drop its view and let the banner try its next source. */
    public void loadFailed() {
        // Drops a pending view report, so an ad that closed or failed before cgTime reports no
        // view.
        timer.removeCallbacksAndMessages(null);
        sendInteractionReport();
        if (viewLoader != null) {
            // The loader is paused before it is destroyed, then nulled so that onPause and
            // onResume do nothing.
            viewLoader.onPause();
            viewLoader.onDestroy();
            viewLoader = null;
        }
        removeAllViews();
        banner.tryNextAd();
    }

    public void onPause() {
        if (viewLoader != null) viewLoader.onPause();
    }

    public void onResume() {
        if (viewLoader != null) viewLoader.onResume();
    }
}
