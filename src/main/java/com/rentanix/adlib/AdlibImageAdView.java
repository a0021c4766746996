/*
 * View that shows one image ad fetched through a HandlerAdlibManager and opens its landing page on
 * request. The two-argument constructor creates the manager and runs its onCreate and onResume at
 * once. loadAd asks a DynamicAdLoader to fill this view, and setAdDetail takes the landing,
 * impression and image URLs from the reply and starts the image load. ImageLoadListener writes the
 * outcome back into imageLoaded and imageView. Attaching the view sends the impression request,
 * and detaching it destroys the manager.
 */
package com.rentanix.adlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.dynamic.DynamicAdLoader;
import com.rentanix.adlib.util.HttpRequestTask;

import java.util.List;

import org.json.JSONObject;

public class AdlibImageAdView extends FrameLayout {
	
	public Context context = null;
	/**
	 * Sets no context, key or manager, so loadAd and openBrowser return at once and the manager
	 * calls are skipped.
	 */
	public AdlibImageAdView(Context c)
	{
		super(c);
	}
	public AdlibImageAdView(Context c, String adlibKey) {
		super(c);
		context = c;
		adlibKey_ = adlibKey;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT);
		
		this.setLayoutParams(params);
		
		_adCore = new HandlerAdlibManager(adlibKey);
		_adCore.onCreate(c);
		_adCore.onResume(c);
	}
	
	public void setAdListener(AdlibAdListener listener)
	{
		_adListener = listener;
	}
	
	public void setTestMode(boolean test)
	{
		// A view made without a key has no core to set.
		if (_adCore != null)
			_adCore.setAdlibTestMode(test);
	}
	
	public String getAdlibKey() {
		return adlibKey_;
	}
	
	@Override
	protected void onAttachedToWindow() {
		try{
			// Sent on each attach, so a view that is attached again repeats the GET; failures to
			// start the request are ignored.
			if(impressionUrl != null)
			{
				HttpRequestTask task = new HttpRequestTask();
				task.execute(impressionUrl, null, HttpRequestTask.RequestMethod.GET);
			}
		}
		catch(Exception e)
		{
			
		}
		
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {		
		// The manager made in the constructor is not made again, so a later attach reuses the one
		// destroyed here.
		if(_adCore != null)
			_adCore.onDestroy(context);
		super.onDetachedFromWindow();
	}

	public void loadAd() {
		if(context == null) return;
		
		// Uses a 320 by 480 size when the caller gives none.
		DynamicAdLoader adLoader = new DynamicAdLoader(context, _adCore, 320, 480);
		adLoader.loadImageAd(this, _adListener);
		
	}

	public void loadAd(int width, int height) {
		if(context == null) return;
		
		DynamicAdLoader adLoader = new DynamicAdLoader(context, _adCore, width, height);
		adLoader.loadImageAd(this, _adListener);
		
	}

	public void openBrowser() {
		// Does nothing until a reply has set landingUrl.
		if(context == null || landingUrl == null) return;
		
		boolean isOpenBrowser = false;

		String url = AdPlatform.getInstance().buildLandingUrl(context, landingUrl, adlibKey_);
		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		final PackageManager packageManager = context.getPackageManager();
		final Uri uri = Uri.parse(url);
		intent.setDataAndType(uri, "text/html");
		final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

		// prefer a known browser app; otherwise fall back to a plain VIEW intent
		for (final ResolveInfo info : list)
		{
			String activityName = info.activityInfo.name;
			// Matches on the activity class name, so x.y.Browser matches ".Browser"; only the
			// first match in query order is launched, as an explicit component.
			if(activityName.contains(".SBrowser") ||
				activityName.contains(".Browser") ||
				activityName.contains("chrome"))
			{
				Intent i = packageManager.getLaunchIntentForPackage(info.activityInfo.packageName);

				ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);

				i.setAction(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.setComponent(component);
				i.setData(uri);

	            context.startActivity(i);
	            isOpenBrowser = true;
	            break;
			}
		}
		
		if(!isOpenBrowser)
		{
			Intent i = new Intent();
            // NEW_TASK lets this start from a context that is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_VIEW);
            i.setData(uri);
			
			context.startActivity(i);
		}
	}
	
	private String adlibKey_ = null;
	private HandlerAdlibManager _adCore;
	private AdlibAdListener _adListener = null;
	
	public boolean imageLoaded = false;
	public ImageView imageView = null;
	public String adId = null;
	public String impressionUrl = null;
	public String landingUrl = null;
	
	private String bgColor = null;
	
	public void setBgColor(String color)
	{
		bgColor = color;
	}
	
	public String getBgColor()
	{
		return bgColor;
	}
	
	/**
	 * Shows the ad of a dynamic reply's data: its "ad" holds the image ("img"), the landing page
	 * ("clk") and the impression URL sent when the view is attached ("imp").
	 */
	public void setAdDetail(JSONObject adDetail) throws Exception
	{
		JSONObject ad = adDetail.getJSONObject("ad");
		// optString with a null fallback leaves a missing clk or imp as null, which disables
		// openBrowser and the impression request.
		landingUrl = ad.optString("clk", null);
		impressionUrl = ad.optString("imp", null);
		// Reset before the load so isLoaded reports false until ImageLoadListener sees a bitmap.
		imageLoaded = false;
		imageView = new ImageView(getContext());
		imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imageView);
		AdPlatform.getInstance().loadImageWithListener(ad.getString("img"), imageView, new ImageLoadListener(this));
	}

	public boolean isLoaded()
	{
		return imageLoaded;
	}

	public String getClickUrl()
    {
    	return AdPlatform.getInstance().buildLandingUrl(context, landingUrl, adlibKey_);
    }
}
