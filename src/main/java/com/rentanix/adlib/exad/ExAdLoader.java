package com.rentanix.adlib.exad;

import android.content.Context;
import android.util.Log;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * ExAd를 실제로 요청하는 Loader입니다.
 */
public final class ExAdLoader
{
	private Context context = null;
	public String mediaKey = null;
	public AdListener listener = null;
	public int adType = 0;
	public boolean houseAd = false;

	/**
	 * ExAd Loader 생성자
	 * <p>
	 * ExAd를 요청하기 위해 반드시 애플리케이션의 Context가 필요합니다.
	 *
	 * @param context
	 *        ExAd를 요청할 현재 Activity Context
	 */
	public ExAdLoader(Context context)
	{
		// A null context only logs, so loadAd later runs with a null context.
		if (context == null)
		{
			Log.e("ADLIB_SDK", "Context cannot be null.");
			return;
		}
		this.context = context;
		this.mediaKey = null;
		ExAdCache.getInstance().context = context;
	}

	/**
	 * ExAd를 요청합니다.
	 *
	 * @param prod
	 *        이용할 Product Type.
	 */
	public final void loadAd(int prod)
	{
		// loadAd returns silently, apart from a log line, when no listener is set, so set one
		// before calling it.
		if (this.listener == null)
		{
			Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			return;
		}
		String url = null;
		try
		{
			// adType 0 and 2 use the live URL, 2 marking the request dsp below, and 1 the demo
			// URL; any other type leaves url null and reports error 0.
			switch (this.adType)
			{
				case 0:
				case 2:
					url = AdPlatform.getInstance().adConfig.getExchangeAdUrl();
					break;

				case 1:
					url = AdPlatform.getInstance().adConfig.getDemoExchangeAdUrl();
					break;
			}

			if (url == null || url.equals(""))
			{
				this.listener.onError(0);
				return;
			}

			JSONObject params = new JSONObject();
			params.put("adListener", this.listener);
			params.put("url", url);
			params.put("mediaKey", this.mediaKey);
			params.put("type", 1);
			params.put("prod", prod);
			params.put("isHouseAd", this.houseAd);
			if (this.adType == 2)
			{
				params.put("dsp", "1");
			}

			LogUtil.getInstance().logDebug(getClass(), "isInitializedConfig() : " + AdPlatform.getInstance().isConfigInitialized(this.context, this.mediaKey));
			// Requests go out only once the config is initialized and a udid exists; otherwise
			// error 0.
			if (AdPlatform.getInstance().isConfigInitialized(this.context, this.mediaKey) && AdPlatform.getInstance().udid != null)
			{
				ExAdCache.getInstance().send(params);
				return;
			}
			this.listener.onError(0);
		} catch (Exception e)
		{
			this.listener.onError(100);
			LogUtil.getInstance().logException(getClass(), e);
		}
	}
}
