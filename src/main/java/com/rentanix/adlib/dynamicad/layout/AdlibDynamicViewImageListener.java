/*
 * Reacts to the image load that AdlibDynamicView.setAdDetail starts. A non-null bitmap marks the
 * view loaded and sends what 1, carrying the view, to its callback handler. A failure or a null
 * bitmap tears the image down, so the view stays empty and isLoaded stays false.
 */
package com.rentanix.adlib.dynamicad.layout;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.rentanix.adlib.auil.core.listener.ImageLoadingListener;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

public final class AdlibDynamicViewImageListener implements ImageLoadingListener
{
	final AdlibDynamicView adView;

	public AdlibDynamicViewImageListener(AdlibDynamicView adView)
	{
		this.adView = adView;
	}

	@Override
	public final void onLoadingFailed(String imageUri, FailReason failReason)
	{
		LogUtil.getInstance().logDebug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
		
		// Pending delayed work is cancelled first so nothing runs against the image view removed
		// below.
		if(adView.delayHandler != null)
		{
			adView.delayHandler.removeCallbacksAndMessages(null);
			adView.delayHandler = null;
		}
		
		// Errors while cancelling or destroying the image are ignored so the view is still
		// cleared.
		try
		{
			if (adView.imageView != null)
			{
				AdPlatform.getInstance().cancelImage(adView.imageView);
				AdPlatform.getInstance().destroyView(adView.imageView);
			}
		}catch(Exception e){}
		if(adView.imageView != null)
		{
			adView.imageView.clearFocus();
			adView.imageView = null;
		}
		adView.removeAllViews();
	}

	@Override
	public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
	{
		LogUtil.getInstance().logDebug(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
		
		if (loadedImage != null)
		{
			adView.imageLoaded = true;
			if (adView.callbackHandler != null)
				adView.callbackHandler.sendMessage(Message.obtain(adView.callbackHandler, 1, adView));
		} else
		{
			// A completed load without a bitmap is handled exactly like a failure.
			if(adView.delayHandler != null)
			{
				adView.delayHandler.removeCallbacksAndMessages(null);
				adView.delayHandler = null;
			}
			
			try
			{
				if (adView.imageView != null)
				{
					AdPlatform.getInstance().cancelImage(adView.imageView);
					AdPlatform.getInstance().destroyView(adView.imageView);
				}
			}catch(Exception e){}
			if(adView.imageView != null)
			{
				adView.imageView.clearFocus();
				adView.imageView = null;
			}
			adView.removeAllViews();
		}
	}

	@Override
	public final void onLoadingCancelled(String imageUri)
	{
		// A cancelled load only logs, leaving the image view and the loaded flag untouched.
		LogUtil.getInstance().logDebug(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
	}
}
