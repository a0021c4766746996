/*
 * Opens the view's landing URL when the ad image is tapped. If opening succeeds, it sends message
 * what 2 to the view's callback handler, when one is set.
 */
package com.rentanix.adlib.dynamicad.layout;

import android.os.Message;
import android.view.View;

import com.rentanix.adlib.platform.AdPlatform;

public final class AdlibDynamicViewClickListener implements View.OnClickListener
{
	final AdlibDynamicView adView;

	public AdlibDynamicViewClickListener(AdlibDynamicView adView)
	{
		this.adView = adView;
	}

	@Override
	public final void onClick(View v)
	{
		if (AdPlatform.getInstance().openLandingUrl(adView.context, adView.landingUrl, adView.mediaKey, 1,
				2, 1))
		{
			if (adView.callbackHandler != null)
				adView.callbackHandler.sendMessage(Message.obtain(adView.callbackHandler, 2));
		}
	}
}
