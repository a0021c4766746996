/*
 * Acts as an image target with no view. It reports a fixed size and scale type given at
 * construction and is never collected. Setting an image always succeeds and draws nothing.
 */
package com.rentanix.adlib.auil.core.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class NonViewAware implements ImageAware {
  protected final String imageUri;
  protected final ImageSize imageSize;
  protected final ViewScaleType scaleType;

  /**
   * imageUri may be null or empty, but the size and scale type may not.
   */
  public NonViewAware(String imageUri, ImageSize imageSize, ViewScaleType scaleType) {
    if (imageSize == null) throw new IllegalArgumentException("imageSize must not be null");
    if (scaleType == null) throw new IllegalArgumentException("scaleType must not be null");

    this.imageUri = imageUri;
    this.imageSize = imageSize;
    this.scaleType = scaleType;
  }

  @Override
  public final int getWidth() {
    return this.imageSize.getWidth();
  }

  @Override
  public final int getHeight() {
    return this.imageSize.getHeight();
  }

  @Override
  public final ViewScaleType getScaleType() {
    return this.scaleType;
  }

  @Override
  public final View getWrappedView() {
    return null;
  }

  @Override
  public final boolean isCollected() {
    return false;
  }

  @Override
  public final int getId() {
    // Instances with the same non-empty URI share an id; for example, two built for one URI both
    // return that string's hashCode. With a null or empty URI, each instance uses its own identity
    // hash.
    return TextUtils.isEmpty(this.imageUri) ? super.hashCode() : this.imageUri.hashCode();
  }

  @Override
  public final boolean setImageDrawable(Drawable drawable) {
    return true;
  }

  @Override
  public final boolean setImageBitmap(Bitmap bitmap) {
    return true;
  }
}
