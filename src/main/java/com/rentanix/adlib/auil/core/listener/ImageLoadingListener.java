/*
 * Receives how an image load ends: cancelled, failed with a reason, or completed with the view and
 * the loaded bitmap.
 */
package com.rentanix.adlib.auil.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

public abstract interface ImageLoadingListener {
  public abstract void onLoadingCancelled(String imageUri);
  public abstract void onLoadingFailed(String imageUri, FailReason failReason);

  public abstract void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);
}
