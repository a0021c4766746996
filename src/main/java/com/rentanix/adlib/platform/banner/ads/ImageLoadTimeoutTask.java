/*
 * Runs after the image-load deadline and dismisses the owner unless its image view still exists
 * and is visible.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.view.View;

import com.rentanix.adlib.util.LogUtil;

/**
 * Task for image loading timeout
 *
 */
public final class ImageLoadTimeoutTask implements Runnable {
    final AdlibAdBannerNative owner;

    /**
     * constructor
     *
     * @param owner AdlibAdBannerNative
     */
    public ImageLoadTimeoutTask(AdlibAdBannerNative owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // showAd is what makes the image view VISIBLE, so a view that is still hidden at this
        // point counts as not loaded.
        if(this.owner.imageViewRef == null || this.owner.imageViewRef.get() == null || this.owner.imageViewRef.get().getVisibility() != View.VISIBLE) {
            LogUtil.getInstance().logDebug(this.getClass(), "Imageview loading time is delayed.");
            this.owner.dismiss();
        }
    }
}
