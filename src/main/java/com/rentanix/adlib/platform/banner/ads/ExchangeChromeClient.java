package com.rentanix.adlib.platform.banner.ads;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Chrome client of the exchange banner: a pop-up window the ad opens is caught by a web view that
 * is never shown, and its first URL goes to the landing page.
 */
public final class ExchangeChromeClient extends WebChromeClient {
    final AdlibAdBannerExchange owner;

    public ExchangeChromeClient(AdlibAdBannerExchange owner) {
        this.owner = owner;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // Never added to a layout; it only catches the pop-up's URL.
        WebView popup = new WebView(owner.context);
        popup.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                // Loading stops at the first URL, which goes to the landing page.
                v.stopLoading();
                owner.openLanding(url);
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }
}
