package com.rentanix.adlib.platform.banner.ads;

import android.view.View;

import com.rentanix.adlib.util.LogUtil;

/**
 * Task for the exchange banner's page timeout: the ad fails unless its page is showing by then.
 */
public final class ExchangePageTimeoutTask implements Runnable {
    final AdlibAdBannerExchange owner;

    public ExchangePageTimeoutTask(AdlibAdBannerExchange owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Fails when the page is gone or not yet visible; onPageFinished makes a shown page
        // visible.
        if (owner.webViewRef == null || owner.webViewRef.get() == null || owner.webViewRef.get().getVisibility() != View.VISIBLE) {
            LogUtil.getInstance().logDebug(getClass(), "Webview loading time is delayed.");
            owner.loadFailed();
        }
    }
}
