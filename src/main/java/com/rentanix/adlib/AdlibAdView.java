/*
 * LinearLayout that hosts one AdlibAdViewContainer and drives an InterstitialAdlibManager through
 * it. Setup creates the manager with the key, runs its onCreate, adds a full-width container and
 * only then hands the container to the manager. startAd, stopAd and destroyAd map onto the
 * manager's resume, pause and destroy. startAd also turns its Handler messages into
 * AdlibAdListener calls when a listener is set.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdlibAdView extends LinearLayout {
	
	public static enum AdlibAnimationType {
		NONE,
		SLIDE_LEFT_TO_RIGHT,
		SLIDE_RIGHT_TO_LEFT,
		ROTATE
	}
	
	Context context = null;
	InterstitialAdlibManager core = null;
	
	AdlibAdViewContainer container = null;
	/**
	 * Runs no setup, so core stays null and the ad methods below have no manager to call.
	 */
	public AdlibAdView(Context context) {
		super(context);
	}
	
	public AdlibAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		String adlibApiKey = null;
		
		try {
			// Read with a null namespace, so the attribute is written unprefixed in the layout
			// XML.
			adlibApiKey = attrs.getAttributeValue(null, "adlibApiKey");
			if(adlibApiKey == null || adlibApiKey.equals("")) throw new Exception();
			initialize(context, adlibApiKey);
		} catch(Exception e1) {
			// missing key or failed setup: fall back to an empty key
			initialize(context, "");
		}
	}
	
	public AdlibAdView(Context context, String adlibApiKey) {
		super(context);
		initialize(context, adlibApiKey);
	}
	
	private void initialize(Context context, String api_key) {
		this.context=context;
		this.core = new InterstitialAdlibManager(api_key);
		this.core.onCreate(context);
		
		this.container = new AdlibAdViewContainer(context, false);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.container.setLayoutParams(param);
		this.addView(this.container);
		this.core.setContainer(this.container);
	}

	/**
	 * Copies the view's enum value onto the manager's own enum; a null type matches no branch and
	 * leaves the setting unchanged.
	 */
	public void setAdlibAnimationType(AdlibAnimationType type) {
		if(type == AdlibAnimationType.NONE) {
			this.core.animationType = AdlibManagerCore.AdlibAnimationType.NONE;
		} else if(type == AdlibAnimationType.SLIDE_LEFT_TO_RIGHT) {
			this.core.animationType = AdlibManagerCore.AdlibAnimationType.SLIDE_LEFT_TO_RIGHT;
		} else if(type == AdlibAnimationType.SLIDE_RIGHT_TO_LEFT) {
			this.core.animationType = AdlibManagerCore.AdlibAnimationType.SLIDE_RIGHT_TO_LEFT;
		} else if(type == AdlibAnimationType.ROTATE) {
			this.core.animationType = AdlibManagerCore.AdlibAnimationType.ROTATE;
		}
	}

	AdlibAdListener adListener = null;
	
	public void startAd() {
		// The listener is checked only here: one set after startAd gets no callbacks until startAd
		// runs again, since no handler was passed.
		if(adListener == null) {		
			core.onResume(this.context);
		} else {
			Handler handler = new Handler() { 
				// Code 1 is relayed as a received ad and -1 as a failure; other codes are ignored,
				// and exceptions from the listener are swallowed.
				public final void handleMessage( Message msg ) {
					try {
						switch(msg.what) {			
						case 1:
						{
							if(adListener != null)
								adListener.onReceiveAd();
						}
						break;
						case -1:
						{
							if(adListener != null)
								adListener.onFailedToReceiveAd();
						}
						break;
						}
					} catch(Exception e) {
						
					}
				}
			};
			
			core.onResume(this.context, handler);
		}
	}

	public void stopAd() {
		core.onPause(this.context);
	}
	
	public void destroyAd() {
		core.onDestroy(this.context);
	}
	
	public void setAdlibAdListener(AdlibAdListener adlibAdListener) {
		this.adListener = adlibAdListener;
	}
	
	public void setAdlibTestMode(boolean isTest) {
		core.setAdlibTestMode(isTest);
	}
}
