/*
 * Builds a full-screen exit dialog whose view tree is made in the constructor and styled in
 * onCreate. show() decides whether an interstitial ad, loaded earlier by showAd, goes above the
 * message. An ad appears only in portrait with a network connection. Any dismiss, a move out of
 * portrait, or a new showAd clears it through resetContent. Button clicks dismiss first and then
 * call the listener; the right button finishes the Activity when there is no listener.
 */
package com.rentanix.adlib.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adlib.AdlibInterstitialView;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialNative;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Exit dialog built in code: an optional interstitial ad, a message, and two buttons. The colour
 * fields are applied in onCreate, which runs once; the texts are applied on every show.
 */
public final class AdlibDialogAd extends Dialog {

	/**
	 * Set by showAd on a successful load; null means the dialog shows without an ad.
	 */
	private AdlibInterstitialView interstitialView = null;
	
	private LinearLayout rootLayout, contentLayout, adContainer;
	private TextView messageView;
	private View messageDivider, adDivider, buttonDivider;
	private Button leftButton, rightButton;
	
	private Context context;
	/**
	 * Read at click time, so it may be set after construction. When null, the right button
	 * finishes the Activity.
	 */
	public AdlibDialogAdListener listener;
	
	public String message = "Really want to Exit?";
	public String cancelText = "Cancel";
	public String confirmText = "Confirm";
	public int dialogBackgroundColor = 0xFFFFFFFF;
	public int pressedColor = 0xFFA8A8A8;
	public int textColor = 0xFF404040;
	public int buttonColor = 0xFF404040;
	public int dividerColor = 0xFFDFDFDF;
	/** Size (dp) of the ad in the dialog, or 0 to fit; x and y are the offsets used to fit it. */
	public int width = 0;
	public int height = 0;
	public int x = 60;
	public int y = 120;
	public int margin = 20;

	/**
	 * State sets are paired by index with the colours built in onCreate: pressed and selected take
	 * buttonColor. The empty set matches any state, must stay last, and takes textColor.
	 */
	int[][] buttonStates = new int[][] { new int[] {
	android.R.attr.state_pressed }, new int[] {
	android.R.attr.state_selected }, new int[] {} };

	/**
	 * Children of contentLayout stack as ad container, ad divider, message, message divider, and
	 * button row. The row splits its width equally between two weight-1 buttons around a 1dp
	 * divider.
	 */
	public AdlibDialogAd(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		this.context = context;

		rootLayout = new LinearLayout(context);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootLayout.setBackgroundColor(0xD8000000);
		rootLayout.setGravity(Gravity.CENTER);

		contentLayout = new LinearLayout(context);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		adContainer = new LinearLayout(context);
		adContainer.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		messageView = new TextView(context);
		messageView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		messageView.setPadding(0, dpToPx(20), 0, dpToPx(20));
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		messageView.setGravity(Gravity.CENTER);

		messageDivider = new View(context);
		messageDivider.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, dpToPx(1)));

		adDivider = new View(context);
		adDivider.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, dpToPx(1)));

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, dpToPx(40)));
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

		leftButton = new Button(context);
		leftButton.setLayoutParams(new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
		leftButton.setTextSize(15);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing first runs resetContent, so the ad is already gone when the listener
				// acts.
				dismiss();

				if (listener != null) {
					listener.onLeftClicked();
				}
			}
		});

		// A CustomView rather than a plain View, so the dialog is told of orientation changes
		// while it is showing.
		buttonDivider = new CustomView(context);
		buttonDivider.setLayoutParams(new LinearLayout.LayoutParams(
				dpToPx(1), LayoutParams.MATCH_PARENT, 0));

		rightButton = new Button(context);
		rightButton.setLayoutParams(new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
		rightButton.setTextSize(15);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

				// This fallback casts the constructor's context, so it needs an Activity there.
				if (listener != null) {
					listener.onRightClicked();
				}
				else {
					((Activity)context).finish();
				}
			}
		});

		buttonLayout.addView(leftButton);
		buttonLayout.addView(buttonDivider);
		buttonLayout.addView(rightButton);

		contentLayout.addView(adContainer);
		contentLayout.addView(adDivider);
		contentLayout.addView(messageView);
		contentLayout.addView(messageDivider);
		contentLayout.addView(buttonLayout);

		rootLayout.addView(contentLayout);
		
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A fresh LayoutParams replaces the window attributes; the light 0.1 dim sits behind
		// rootLayout's own semi-opaque black background.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.1f;
		getWindow().setAttributes(params);
		
		int backgroundColor = dialogBackgroundColor;
		int radiusInPixels = dpToPx(7);
		// RoundRectShape takes an x and y radius for each corner (top-left, top-right,
		// bottom-right, bottom-left), so eight equal values round all four corners by 7dp.
		float[] cornersRadius = new float[] { radiusInPixels,
				radiusInPixels, radiusInPixels, radiusInPixels,
				radiusInPixels, radiusInPixels, radiusInPixels,
				radiusInPixels, };
		ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(
				cornersRadius, null, null));
		shapeDrawable.getPaint().setColor(backgroundColor); 
		
		contentLayout.setBackgroundDrawable(shapeDrawable);
		messageView.setTextColor(textColor);
		messageDivider.setBackgroundColor(dividerColor);

		adDivider.setBackgroundColor(dividerColor);
		
		int[] colors = new int[] { buttonColor,
				buttonColor, textColor };
		ColorStateList buttonTextColors = new ColorStateList(buttonStates, colors);
		leftButton.setTextColor(buttonTextColors);

		StateListDrawable buttonBackground = new StateListDrawable();
		buttonBackground.addState(new int[] { android.R.attr.state_pressed },
				createLeftButtonBackground(pressedColor));
		buttonBackground.addState(new int[] { android.R.attr.state_selected },
				createLeftButtonBackground(pressedColor));
		buttonBackground.addState(new int[] {},
				createLeftButtonBackground(dialogBackgroundColor));

		// setBackground exists from API 16; older versions need setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16) {
			leftButton.setBackgroundDrawable(buttonBackground);
		} else {
			leftButton.setBackground(buttonBackground);
		}

		buttonDivider.setBackgroundColor(dividerColor);
		rightButton.setTextColor(buttonTextColors);

		buttonBackground = new StateListDrawable();
		buttonBackground.addState(new int[] { android.R.attr.state_pressed },
				createRightButtonBackground(pressedColor));
		buttonBackground.addState(new int[] { android.R.attr.state_selected },
				createRightButtonBackground(pressedColor));
		buttonBackground.addState(new int[] {},
				createRightButtonBackground(dialogBackgroundColor));

		if (Build.VERSION.SDK_INT < 16) {
			rightButton.setBackgroundDrawable(buttonBackground);
		} else {
			rightButton.setBackground(buttonBackground);
		}
		// A hidden SurfaceView is set as content first, then replaced by the real layout
		SurfaceView fake = new SurfaceView(context);
		fake.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		fake.setVisibility(View.GONE);
		
		setContentView(fake);
		setContentView(rootLayout);
	}
	
	@Override
	public final void show() {

		Configuration config = getContext().getResources().getConfiguration();		
		messageView.setText(message);
		leftButton.setText(cancelText);
		rightButton.setText(confirmText);

		// There are three layouts. Offline or not portrait gives a fixed 250dp card without the
		// ad. Portrait with a loaded ad wraps to the ad's size. Portrait without an ad also uses
		// 250dp.
		if (!AdPlatform.getInstance().isNetworkConnected(context)) {

			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
					dpToPx(250), LayoutParams.WRAP_CONTENT));

			adDivider.setVisibility(View.GONE);
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			if (interstitialView != null) {
				contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			else {
				contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
						dpToPx(250), LayoutParams.WRAP_CONTENT));
			}
			
			if (interstitialView != null) {

				// Tighter message padding (8dp instead of the constructor's 20dp) makes room for
				// the ad; resetContent restores 20dp.
				messageView.setPadding(0, dpToPx(8), 0, dpToPx(8));
				
				adContainer.addView(interstitialView);
				// Both dimensions must be positive to use a fixed size. For example, width 300
				// with height 0 falls back to layoutWithOffset(60, 120) using the default offsets.
				if (width > 0 && height > 0) {
					interstitialView.layoutWithSize(width, height, margin);
				} else {
					interstitialView.layoutWithOffset(x, y);
				}
				interstitialView.showAd();
				// An ad click closes the dialog without calling the listener.
				interstitialView.setAdClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dismiss();
					}
				});

				adDivider.setVisibility(View.VISIBLE);
			} else {
				
				adDivider.setVisibility(View.GONE);
			}
		} else {

			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
					dpToPx(250), LayoutParams.WRAP_CONTENT));

			adDivider.setVisibility(View.GONE);
		}
		super.show();
	}

	@Override
	public final void dismiss() {
		
		// After every dismiss the ad is released, so the next show has no ad unless showAd is
		// called again.
		super.dismiss();

		resetContent();
	}
	
	
	
	/**
	 * Returns the dialog to its no-ad form: a 250dp card, 20dp message padding, an empty ad
	 * container and a hidden divider. The ad view is hidden and dropped.
	 */
	private void resetContent() {
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
				dpToPx(250), LayoutParams.WRAP_CONTENT));
		messageView.setPadding(0, dpToPx(20), 0, dpToPx(20));
		adContainer.removeAllViews();
		if (interstitialView != null) {
			interstitialView.hideAd();
			interstitialView = null;
		}
		adDivider.setVisibility(View.GONE);
	}
	
	/**
	 * Truncates toward zero; for example, 7dp at density 1.5 is 10.5px and is returned as 10.
	 */
	private int dpToPx(int dp) {
		Resources r = context.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
	
	/**
	 * Only radii 6 and 7, the bottom-left pair, are set, matching the card's rounded corner under
	 * the left button.
	 */
	private ShapeDrawable createLeftButtonBackground(int color) {
		int radiusInPixels = dpToPx(7);
		float[] cornerRadii = new float[] { 0, 0, 0, 0, 0, 0, radiusInPixels,
				radiusInPixels, };
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(
				cornerRadii, null, null));
		drawable.getPaint().setColor(color);

		return drawable;
	}

	/**
	 * Radii 4 and 5 are the bottom-right pair, the corner under the right button.
	 */
	private ShapeDrawable createRightButtonBackground(int color) {
		int radiusInPixels = dpToPx(7);
		float[] cornerRadii = new float[] { 0, 0, 0, 0, radiusInPixels,
				radiusInPixels, 0, 0 };
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(
				cornerRadii, null, null));
		drawable.getPaint().setColor(color);

		return drawable;
	}
	
	public class CustomView extends View {
	    public CustomView(Context ctx) {
	        super(ctx);
	    }

		/**
		 * resetContent only changes the layout; the dialog stays open in its no-ad form.
		 */
		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			
			// The ad shows only in portrait: leaving portrait drops it.
			if (interstitialView != null && newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
				resetContent();
			}
			super.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Clears any previous ad, then picks the ad type by mode: 11 builds a native ad fed a
	 * JSONObject, and 21 builds an exchange ad fed a String. Null data, data of the wrong type, a
	 * failed or throwing loadAd, or any other mode leaves interstitialView null.
	 */
	public final void showAd(int adMode, Object data, String content) {

		resetContent();
		
		LogUtil.getInstance().logDebug(getClass(),
				"adMode : " + adMode + ", data : " + data);

		boolean success = false;
		if (data != null) {
			try {
				Object dObj = null;
				switch (adMode) {
				case 11:
					interstitialView = new AdlibAdInterstitialNative(context,
							content);
					dObj = (JSONObject) data;
					break;
				case 21:
					interstitialView = new AdlibAdInterstitialExchange(context,
							content);
					dObj = (String) data;
					break;
				default:
					break;
				}
				success = interstitialView.loadAd(dObj);
			} catch (Exception ex) {
				success = false;
			}
		}
		// A failure after construction hides and drops the partly built ad, so show() displays
		// none.
		if (!success) {
			if (interstitialView != null) {
				interstitialView.hideAd();
				interstitialView = null;
			}			
		}
	}
}
