/*
 * Shows an HTML exchange ad in a NonLeakingWebView, held weakly through webViewRef, and sends its
 * clicks to the landing page. BannerWebViewClient decides the outcome. When the page finishes, it
 * cancels the timeout held in timeoutHandler. If this view then wins removeChildrenExcept, it
 * makes the page visible and reports success; otherwise loadFailed tears the page down and asks
 * the banner for its next source. release is shared by loadFailed and detachment, so the web view
 * is torn down whichever comes first.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.rentanix.adlib.auil.core.listener.ImageLoadingListener;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.LogUtil;

import java.lang.ref.WeakReference;

/**
 * Exchange (HTML) banner: the ad page in a web view. Every link it follows and every pop-up it
 * opens goes to the landing page.
 */
public class AdlibAdBannerExchange extends FrameLayout {
    public Context context = null;
    /** Set by the banner once the ad's own background colour is applied. */
    public boolean hasBackground = false;
    public WeakReference<NonLeakingWebView> webViewRef;
    /** Holds the page timeout. */
    public Handler timeoutHandler = null;
    final AdlibAdBanner banner;
    final String mediaKey;

    public AdlibAdBannerExchange(AdlibAdBanner banner, Context context, String mediaKey) {
        super(context);
        this.context = context;
        this.banner = banner;
        this.mediaKey = mediaKey;
        ImageView bg = new ImageView(context);
        // The tiled background loads asynchronously and is applied only if the ad's own background
        // was not set by the time it arrives.
        AdPlatform.getInstance().loadImageWithListener(AdConstants.BANNER_BG_IMG, bg, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (!hasBackground) {
                    BitmapDrawable tile = new BitmapDrawable(getResources(), loadedImage);
                    tile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    setBackground(tile);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, FailReason failReason) {
            }

            @Override
            public void onLoadingCancelled(String imageUri) {
            }
        });
    }

    /** Opens the landing page of a link the ad follows, and reports the click. */
    final void openLanding(String url) {
        // Only a landing page that actually opened counts as a click and is passed on to the
        // banner and the manager.
        if (AdPlatform.getInstance().openLandingUrl(context, url, mediaKey, AdConstants.AD_IMAGE_TYPE,
                AdConstants.BANNER_INVENTORY, AdConstants.EXCHANGE_AD_TYPE)) {
            banner.notifyAdEvent();
            banner.notifyManagerReady();
        }
    }

    public class BannerWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Cancelled first, so the timeout task cannot fail an ad whose page has already
            // loaded.
            cancelTimeout();
            // A cleared weak reference, or losing removeChildrenExcept, fails the ad instead of
            // showing it.
            if (webViewRef != null && webViewRef.get() != null
                    && AdPlatform.getInstance().removeChildrenExcept(AdlibAdBannerExchange.this, banner)) {
                // Visibility is what ExchangePageTimeoutTask checks to decide whether the page is
                // showing.
                webViewRef.get().setVisibility(View.VISIBLE);
                AdlibAdBannerExchange.this.setVisibility(View.VISIBLE);
                banner.onAdSuccess(AdPlatform.getInstance().adConfig.getBannerRefreshSeconds());
                banner.startAnimation(AdlibAdBannerExchange.this);
            } else {
                loadFailed();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.getInstance().logInfo(getClass(), "[shouldOverrideUrlLoading] url:" + url);
            // Returning true keeps the web view from navigating, so each link the page follows,
            // tapped or not, goes to openLanding.
            view.stopLoading();
            openLanding(url);
            return true;
        }
    }

    private void cancelTimeout() {
        if (timeoutHandler != null) {
            // Removes everything posted to this handler, not just the timeout task; nulling it
            // makes a second call do nothing.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    private void release() {
        cancelTimeout();
        // The reference is cleared and nulled, so a second release, such as detachment after
        // loadFailed, skips the web view.
        if (webViewRef != null) {
            NonLeakingWebView webView = webViewRef.get();
            if (webView != null) {
                webView.stopLoading();
                AdPlatform.getInstance().destroyView(webView);
            }
            webViewRef.clear();
            webViewRef = null;
        }
        removeAllViews();
    }

    /** The page did not show: drop it and let the banner try its next source. */
    public void loadFailed() {
        release();
        banner.tryNextAd();
    }

    public void onResume() {
        if (webViewRef != null && webViewRef.get() != null) webViewRef.get().onResume();
    }

    public void onPause() {
        if (webViewRef != null && webViewRef.get() != null) webViewRef.get().onPause();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops the page and its timeout when the banner drops this view.
        release();
        super.onDetachedFromWindow();
    }
}
