/*
 * Base for ImageAware targets backed by a view held through a weak reference, so the target never
 * keeps the view alive. Once the view is collected, sizes drop to 0, isCollected turns true, and
 * setting an image fails. Subclasses supply only how a drawable or bitmap is shown, and the base
 * calls that only on the main thread.
 */
package com.rentanix.adlib.auil.core.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.utils.L;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class ViewAware implements ImageAware {
	protected Reference<View> viewReference;
	/**
	 * When false, only the layout parameters decide the size.
	 */
	protected boolean checkActualViewSize;

	public ViewAware(View view) {
		this(view, true);
	}

	public ViewAware(View view, boolean checkActualViewSize) {
		if (view == null)
			throw new IllegalArgumentException("view must not be null");

		this.viewReference = new WeakReference<>(view);
		this.checkActualViewSize = checkActualViewSize;
	}

	@Override
	public int getWidth() {
		View view = (View) this.viewReference.get();
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();

			int width = 0;
			if (this.checkActualViewSize
					&& params != null && params.width != -2) {
				width = view.getWidth();
			}
			if (width <= 0 && params != null) {
				width = params.width;
			}
			return width;
		}
		return 0;
	}

	@Override
	public int getHeight() {
		View view = (View) this.viewReference.get();
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();

			int height = 0;
			if (this.checkActualViewSize
					&& params != null && params.height != -2) {
				height = view.getHeight();
			}
			if (height <= 0 && params != null) {
				height = params.height;
			}
			return height;
		}
		return 0;
	}

	@Override
	public ViewScaleType getScaleType() {
		return ViewScaleType.CROP;
	}

	@Override
	public View getWrappedView() {
		return (View) this.viewReference.get();
	}

	@Override
	public final boolean isCollected() {
		return this.viewReference.get() == null;
	}

	@Override
	public final int getId() {
		View view = (View) this.viewReference.get();
		return view == null ? super.hashCode() : view.hashCode();
	}

	@Override
	public final boolean setImageDrawable(Drawable drawable) {
		// Returns false without touching the view when called off the main thread or after the
		// view is collected; true means displayDrawable ran.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View view = this.viewReference.get();
			if (view != null) {
				displayDrawable(drawable, view);
				return true;
			}
		} else {
			L
					.w("Can't set a drawable into view. You should call ImageLoader on UI thread for it.");
		}
		return false;
	}

	@Override
	public final boolean setImageBitmap(Bitmap bitmap) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View view = this.viewReference.get();
			if (view != null) {
				displayBitmap(bitmap, view);
				return true;
			}
		} else {
			L
					.w("Can't set a bitmap into view. You should call ImageLoader on UI thread for it.");
		}
		return false;
	}

	protected abstract void displayDrawable(Drawable drawable, View view);

	protected abstract void displayBitmap(Bitmap bitmap, View view);
}
