/*
 * FrameLayout that ad views are placed into. Its constructors split into two paths: one reserves a
 * banner-height placeholder, the other only stores a position.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class AdlibAdViewContainer extends FrameLayout {
	String tag = "-100";
	ArrayList<SubAdlibAdViewCore> subAdViews = new ArrayList<SubAdlibAdViewCore>();
	String position;

	public AdlibAdViewContainer(Context context) {
		this(context, null);
	}
	public AdlibAdViewContainer(Context context, boolean animationUp) {
		this(context, null, animationUp, "top");
	}
	public AdlibAdViewContainer(Context context, boolean animationUp, String position) {
		this(context, null, animationUp, position);
	}

	public AdlibAdViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);

		
		// Converts 50 dp to pixels with rounding: density 2.0 gives 100.5, truncated to 100;
		// density 1.5 gives 75.5, truncated to 75.
		int height = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , height);
		View view = new View(context);
		view.setLayoutParams(params);
		view.setVisibility(View.INVISIBLE);
		this.addView(view);
	}
	
	/**
	 * Adds no placeholder view, so the height comes only from children and layout params.
	 */
	public AdlibAdViewContainer(Context context, AttributeSet attrs, boolean animationUp, String position) {
		super(context, attrs);
		
		this.position = position;
	}
}
