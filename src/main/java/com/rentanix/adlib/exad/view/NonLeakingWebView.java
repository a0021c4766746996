package com.rentanix.adlib.exad.view;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A WebView for HTML ads that lets go of its activity when destroyed: it leaves its parent and
 * drops its children before the WebView itself is destroyed.
 */
public class NonLeakingWebView extends WebView {

	public NonLeakingWebView(Context context) {
		super(context);
	}

	@Override
	public void destroy() {
		// Leaves its parent first, so the view tree no longer holds it once destroyed.
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		// Children go before super.destroy, since the WebView is not to be used after destroy.
		removeAllViews();
		super.destroy();
	}
}
