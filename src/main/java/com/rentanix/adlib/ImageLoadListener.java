/*
 * Image-loader callbacks that report one image load back to its AdlibImageAdView. A bitmap marks
 * the view loaded. A failure or a null bitmap cancels and destroys the image through AdPlatform,
 * drops the view's imageView and removes all children, leaving isLoaded false. Cancellation only
 * logs.
 */
package com.rentanix.adlib;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.rentanix.adlib.auil.core.listener.ImageLoadingListener;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

public final class ImageLoadListener implements ImageLoadingListener {

    final AdlibImageAdView imageAdView;

    public ImageLoadListener(AdlibImageAdView imageAdView) {

        this.imageAdView = imageAdView;
    }

    @Override
    public final void onLoadingFailed(String imageUri, FailReason failReason) {

        LogUtil.getInstance().logDebug(getClass(), "onLoadingFailed - imageUri : " + imageUri + ", failReason : " + failReason.getType());

        // Errors from AdPlatform are ignored, so the view still loses its image reference and
        // children.
        try {
            if(imageAdView.imageView != null) {
                AdPlatform.getInstance().cancelImage(imageAdView.imageView);
                AdPlatform.getInstance().destroyView(imageAdView.imageView);
            }
        } catch (Exception e) { }

        if(imageAdView.imageView != null) {
            imageAdView.imageView.clearFocus();
            // Cleared so later code sees no image; the null checks above skip the platform calls
            // when an earlier callback already cleared it.
            imageAdView.imageView = null;
        }
        imageAdView.removeAllViews();
    }

    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        LogUtil.getInstance().logDebug(getClass(), "onLoadingComplete - imageUri : " + imageUri + ", loadedImage : " + loadedImage);

        // A completed load with no bitmap is handled the same way as a failure.
        if(loadedImage != null) {
            imageAdView.imageLoaded = true;
        } else {
            try {
                if(imageAdView.imageView != null) {
                    AdPlatform.getInstance().cancelImage(imageAdView.imageView);
                    AdPlatform.getInstance().destroyView(imageAdView.imageView);
                }
            } catch (Exception e) { }

            if(imageAdView.imageView != null) {
                imageAdView.imageView.clearFocus();
                imageAdView.imageView = null;
            }
            imageAdView.removeAllViews();
        }
    }

    @Override
    public final void onLoadingCancelled(String imageUri) {

        LogUtil.getInstance().logDebug(getClass(), "onLoadingCancelled - imageUri : " + imageUri);
    }
}
