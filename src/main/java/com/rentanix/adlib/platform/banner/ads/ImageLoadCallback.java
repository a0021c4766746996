/*
 * Receives image-load results for one AdlibAdBannerNative. A failure or a null bitmap dismisses
 * the ad, while results for a view that is no longer the owner's current image view are ignored.
 * For video ads it first checks the cached media with prepareMediaPlayer and adds a SurfaceView
 * overlay before calling showAd. Cancellation is only logged.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.rentanix.adlib.auil.core.listener.ImageLoadingListener;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

/**
 * Ad image loading callback; shows the ad or dismisses it
 *
 */
public final class ImageLoadCallback implements ImageLoadingListener {
    final AdlibAdBannerNative owner;

    /**
     * constructor
     *
     * @param owner AdlibAdBannerNative
     */
    public ImageLoadCallback(AdlibAdBannerNative owner) {
        this.owner = owner;
    }

    @Override
    public void onLoadingFailed(String imageUri, FailReason failReason) {
        LogUtil.getInstance().logDebug(this.getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
        owner.dismiss();
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        LogUtil.getInstance().logDebug(this.getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
        if (loadedImage != null) {
            try {
                // Stale loads, where the image view is gone or the delivered view is not the
                // current one, return without showing or dismissing anything.
                if(owner.imageViewRef.get()==null) return;          		
                if(owner.imageViewRef.get() != view) return;
                if(owner.mediaReady) {
                    if (owner.prepareMediaPlayer()) {
                        int width = AdPlatform.getInstance().dpToPx(owner.context, 88);
                        int bannerWidth = AdPlatform.getInstance().dpToPx(owner.context, 320);
                        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, AdPlatform.getInstance().dpToPx(owner.context, 50));
                        param.gravity = Gravity.CENTER;
                        // With CENTER gravity, a right margin of half the leftover width shifts
                        // the surface left; at density 2 that is (640 − 176) / 2 = 232 px.
                        param.rightMargin = (bannerWidth - width) / 2;
                        if (owner.surfaceView == null) {
                            owner.surfaceView = new SurfaceView(owner.context);
                            // An existing surface is reused. The owner is registered as holder
                            // callback, so its surfaceCreated starts playback once the surface
                            // exists.
                            owner.surfaceView.getHolder().addCallback(owner);
                            owner.surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
                            // A translucent media-overlay surface is placed above other surface
                            // views in the window, but still behind the window itself.
                            owner.surfaceView.setZOrderMediaOverlay(true);
                            owner.surfaceView.setLayoutParams(param);
                            owner.addView(owner.surfaceView);
                        }
                        // The ad is shown right away, and video playback begins later when the
                        // surface is created.
                        owner.showAd();
                    } else {
                        owner.dismiss();
                    }
                } else {
                    owner.showAd();
                }          
            } catch(Exception e){}
        } else {
            owner.dismiss();
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri) {
        LogUtil.getInstance().logDebug(this.getClass(), "onLoadingCancelled - imagUri : " + imageUri);
    }
}
