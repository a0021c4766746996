package com.rentanix.adlib.dynamicad.layout;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequestTask;

import org.json.JSONObject;

/**
 * Holds one dynamic ad image; the image and click listeners read and clear its package-private
 * handlers and fields.
 */
public class AdlibDynamicView extends FrameLayout
{
	public boolean imageLoaded = false;
	public ImageView imageView = null;
	Handler delayHandler = null;

	public Context context = null;
	public String clickUrl = null;
	public String impressionUrl = null;
	public String landingUrl = null;

	String mediaKey = null;
	private String bgColor = null;

	public AdlibDynamicView(Context context)
	{
		super(context);
	}

	public AdlibDynamicView(Context context, String mediaKey)
	{
		super(context);
		this.context = context;
		this.mediaKey = mediaKey;
	}

	Handler callbackHandler = null;

	public void setHandler(Handler callbackHandler)
	{
		this.callbackHandler = callbackHandler;
	}

	@Override
	protected void onAttachedToWindow()
	{
		// Fires a GET to impressionUrl each time the view is attached, so re-attaching the view
		// sends it again; failures are ignored.
		try{if (this.impressionUrl != null)
		new HttpRequestTask().execute(this.impressionUrl, null, HttpRequestTask.RequestMethod.GET);
		}catch(Exception e){}
		super.onAttachedToWindow();
	}

	public void setBgColor(String bgColor)
	{
		this.bgColor = bgColor;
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
		this.landingUrl = ad.optString("clk", null);
		this.clickUrl = this.landingUrl;
		this.impressionUrl = ad.optString("imp", null);
		this.imageView = new ImageView(getContext());
		this.imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.imageView.setOnClickListener(new AdlibDynamicViewClickListener(this));
		addView(this.imageView);
		AdPlatform.getInstance().loadImageWithListener(ad.getString("img"), this.imageView, new AdlibDynamicViewImageListener(this));
	}

	public boolean isLoaded()
	{
		return imageLoaded;
	}
}
