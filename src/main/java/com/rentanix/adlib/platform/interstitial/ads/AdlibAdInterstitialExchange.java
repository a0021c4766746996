/*
 * Shows an HTML ad in a WebView of widthPx by heightPx, centered, with a spinner over it while the
 * page loads. loadAd only stores the HTML and builds the views; showAd sizes the web view, shows
 * the spinner and loads the HTML. The spinner is hidden by page finish, progress 100 or a
 * three-second timer, whichever comes first. Navigation from the page, in place or in a new
 * window, is stopped and handed to the platform's landing-URL opener, so the ad itself never
 * leaves its HTML. hideAd, also run on detach, destroys both views through AdPlatform.
 */
package com.rentanix.adlib.platform.interstitial.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.rentanix.adlib.AdlibInterstitialView;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

public class AdlibAdInterstitialExchange extends AdlibInterstitialView {

    /**
     * Set by loadAd and cleared by hideAd; showAd does nothing while it is null.
     */
    private NonLeakingWebView webView;

    String adUnitId = null;
    ProgressBar progressBar = null;

    /**
     * Kept from loadAd until showAd loads it.
     */
    private String htmlData = null;

    public AdlibAdInterstitialExchange(Context context, String adUnitId) {
        super(context);
        this.adUnitId = adUnitId;
    }

    final class PageWebViewClient extends WebViewClient {

        @Override
        public final void onPageFinished(WebView webView, String url) {
            LogUtil.getInstance().logDebug(getClass(), "[onPageFinished] url:" + url);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }

        /**
         * Returning true keeps the WebView from loading the URL; failures while opening the
         * landing URL are swallowed.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            LogUtil.getInstance().logInfo(getClass(), "[shouldOverrideUrlLoading] url:" + url);

            try {
                if (webView != null)
                    webView.stopLoading();

                AdPlatform.getInstance().openLandingUrl(context, url, adUnitId, 1, 2, 1);
            } catch (Exception e) {
            }
            return true;
        }
    }

    /**
     * Detaching destroys the web view, so a reattached ad needs a new loadAd before showAd shows
     * anything.
     */
    @Override
    protected void onDetachedFromWindow() {
        hideAd();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private class PageWebChromeClient extends WebChromeClient {

        public PageWebChromeClient() {

        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progress == 100 && progressBar != null)
                progressBar.setVisibility(View.GONE);
            super.onProgressChanged(view, progress);
        }

        /**
         * Runs when page script or a link opens a new window, which
         * setSupportMultipleWindows(true) allows. A throwaway WebView is returned whose first page
         * start is redirected to the landing opener.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, android.os.Message resultMsg) {
            WebView newWebView = new WebView(getContext());

            // Links opened in a new window are handed to the landing handler instead of being displayed
            newWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                    LogUtil.getInstance().logDebug(getClass(), "onPageStarted - url:" + url);

                    try {
                        if (view != null)
                            view.stopLoading();
                        AdPlatform.getInstance().openLandingUrl(context, url, adUnitId, 1, 2, 1);
                    } catch (Exception e) {
                    }
                }
            });
            // The new view must be set on the transport before sendToTarget delivers it to the
            // opening WebView.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }
    }

    /**
     * A non-String argument throws ClassCastException, which is caught, and the method returns
     * false; no HTML is loaded yet.
     */
    @Override
    public final boolean loadAd(Object object) {
        try {
            htmlData = (String) object;

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(widthPx, heightPx);
            lp.gravity = Gravity.CENTER;

            NonLeakingWebView webView = new NonLeakingWebView(getContext());

            FrameLayout.LayoutParams rllp = new FrameLayout.LayoutParams(widthPx, heightPx);
            rllp.gravity = Gravity.CENTER;
            webView.setLayoutParams(rllp);

            webView.setBackgroundColor(Color.BLACK);
            if (android.os.Build.VERSION.SDK_INT >= 11)
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            if (android.os.Build.VERSION.SDK_INT <= 16)
                webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Pages loaded from file URLs may not read other files or origins.
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
            }

            webView.setWebViewClient(new PageWebViewClient());
            webView.setWebChromeClient(new PageWebChromeClient());
            this.webView = webView;

            // The web view is added before the spinner, so the spinner draws on top of it in the
            // frame.
            this.addView(this.webView);

            progressBar = new ProgressBar(context);
            FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            progressLp.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(progressLp);
            // Stays invisible until showAd displays it.
            progressBar.setVisibility(View.INVISIBLE);
            addView(progressBar);

            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public final void showAd() {
        // Size is reapplied below in case widthPx or heightPx changed after loadAd.
        refresh();

        if (this.webView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.webView.getLayoutParams();
            lp.width = widthPx;
            lp.height = heightPx;
            lp.gravity = Gravity.CENTER;
            this.webView.setLayoutParams(lp);

            // Fallback that hides the spinner after 3000 ms even if no load callback arrives.
            Handler hd = new Handler();
            hd.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }
            }, 3000);

            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            this.webView.loadDataWithBaseURL("", htmlData, "text/html", "utf-8", null);
        }
    }

    /**
     * The spinner is destroyed on every call, even when the web view is already gone.
     */
    @Override
    public final void hideAd() {
        try {
            if (this.webView != null) {
                this.webView.stopLoading();
                AdPlatform.getInstance().destroyView(this.webView);
                this.webView = null;
            }
        } catch (Exception e) {
        }

        AdPlatform.getInstance().destroyView(progressBar);
    }
}
