/*
 * Adapts an ImageView to the loader's ImageAware contract. Sizes come from ViewAware first; when
 * those are not positive, they come from the ImageView's private maximum-size fields, read by
 * reflection. The scale type is taken from the live view. Displaying sets the image on the view
 * and starts it if it is an animation.
 */
package com.rentanix.adlib.auil.core.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.utils.L;

import java.lang.reflect.Field;

public final class ImageViewAware extends ViewAware {

	public ImageViewAware(ImageView imageView) {
		super(imageView);
	}

	// The byte argument is ignored; this variant never checks the actual view size
	public ImageViewAware(ImageView imageView, byte ignored) {
		super(imageView, false);
	}

	@Override
	public final int getWidth() {
		// Falls back only when the base size is zero or negative. For example, a layout width of
		// WRAP_CONTENT (-2) with no measured width gives -2 here, so mMaxWidth is tried; a maximum
		// of 0 or Integer.MAX_VALUE still yields 0.
		int width = super.getWidth();
		if (width <= 0) {
			final ImageView imageView = (ImageView) viewReference.get();
			if (imageView != null) {
				width = readIntField(imageView, "mMaxWidth");
			}
		}
		return width;
	}
	@Override
	public final int getHeight() {
		int height = super.getHeight();
		if (height <= 0) {
			final ImageView imageView = (ImageView) viewReference.get();
			if (imageView != null) {
				height = readIntField(imageView, "mMaxHeight");
			}
		}
		return height;
	}
	@Override
	public final ViewScaleType getScaleType() {
		final ImageView imageView = (ImageView) viewReference.get();
		if (imageView != null) {
			return ViewScaleType.fromImageView(imageView);
		}
		return super.getScaleType();
	}

	@Override
	protected final void displayDrawable(Drawable drawable, View view) {
		((ImageView)view).setImageDrawable(drawable);
		
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable)drawable).start();
		}
	}

	@Override
	protected final void displayBitmap(Bitmap bitmap, View view) {
		((ImageView)view).setImageBitmap(bitmap);
	}

	/**
	 * Returns 0 when the field is absent, is inaccessible, is not positive, or equals
	 * Integer.MAX_VALUE; any exception is logged rather than thrown.
	 */
	private static int readIntField(Object object, String fieldName) {
		int value = 0;
		try {
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int fieldValue = (Integer) field.get(object);
			if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
				value = fieldValue;
			}
		} catch (Exception e) {
			L.e(e);
		}
		return value;
	}
}
