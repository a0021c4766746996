/*
 * Sends impression reports as POST requests through a process-wide singleton. The report URL is a
 * static setting shared by all callers. The context comes from the first getInstance call, and
 * later contexts are ignored.
 */
package com.rentanix.adlib.report;

import android.content.Context;
import android.net.Uri.Builder;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibConfig.Type;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.HttpRequestTask.RequestMethod;
import com.rentanix.adlib.util.LogUtil;

public final class ImpressionReporter {

	private static ImpressionReporter instance = null;
	private static Context context = null;
	private static String reportUrl = null;
	
	private ImpressionReporter(Context context){
		this.context = context;
	}
	
	public static synchronized ImpressionReporter getInstance(Context context)
	{
		if ( instance == null ){
			instance = new ImpressionReporter(context);
		}
		
	    return instance;
	}
	
	/**
	 * Nothing is sent until a non-empty report URL is set.
	 */
	public static void setReportUrl(String key){
		reportUrl = key;
	}
	
	public final void reportImpression(String adlibKey, Type type, String aid)
	{
		try{
			
			// A report is built only with a non-empty URL and key; a null adlibKey throws, and the
			// catch below drops both the report and its log line.
			if(reportUrl != null && !reportUrl.equals("") && !adlibKey.equals("") && context != null)
			{
				String typeCode = "";
			
				// This branch always runs, so banners get type 1, interstitials get type 3 and
				// other types get an empty code.
				if ( "imp".equals("imp") )
				{
					if ( type == Type.BANNER ) typeCode = "1";
					else if ( type == Type.INTERSTITIAL ) typeCode = "3";
				}
				else if ( "imp".equals("clk") )
				{
					if ( type == Type.BANNER ) typeCode = "2";
					else if ( type == Type.INTERSTITIAL ) typeCode = "4";
				}
				
				Builder urlBuilder = AdPlatform.getInstance().buildCommonParams(context);
		        urlBuilder.appendQueryParameter("key", adlibKey)
		                  .appendQueryParameter("type", typeCode)
		                  .appendQueryParameter("aid", aid);
		        
		        // The handler ignores the reply, so the result of the report is never checked.
		        Handler h = new Handler() {
					public void handleMessage(Message message) {
				    }
				};
				HttpRequestTask task = new HttpRequestTask(h);
				task.execute(reportUrl, urlBuilder, RequestMethod.POST); 
			}
			
		    LogUtil.getInstance().logInfo(getClass(), "imp - ty:" + type.toString() + ", aid:" + aid);
		}catch(Exception e){}
	}
}
