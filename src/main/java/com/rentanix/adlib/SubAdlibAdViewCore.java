/*
 * A base LinearLayout for a single ad view that reports its state to a Handler as message codes: 1
 * from queryAd, 0 from gotAd, -1 from failed and 2 from notifyAdEvent. Subclasses implement query
 * and may override the lifecycle hooks, which do nothing here. clearAdView detaches the handler so
 * that later reports are dropped. The loadInterstitial variants here have empty bodies, and
 * setVAlign maps "bottom" and "center" to gravity.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public abstract class SubAdlibAdViewCore extends LinearLayout {
	
	protected String vAlign = "top";
	public String adlibKey;
	public String platformName;
	
	public boolean active = false;
	
	public SubAdlibAdViewCore(Context context){
		this(context, null);
	}

	public SubAdlibAdViewCore(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
    //Handler that receives the ad status messages of this view
    protected Handler handler;
    
    public final void setHandler(Handler handler){
    	this.handler = handler;
    }
    
    
    public abstract void query();
    
    public void clearAdView(){
    	handler = null;
    }
    
    
	/**
	 * Each report does nothing when no handler is set, for example after clearAdView.
	 */
	public void queryAd(){
        if (handler != null) {
			handler.sendMessage(Message.obtain(handler, 1));
        }
	}
	
	public void gotAd(){
        if (handler != null) {
			handler.sendMessage(Message.obtain(handler, 0));
        }
	}
	
	public void failed(){
        if (handler != null) {
			handler.sendMessage(Message.obtain(handler, -1));
        }
	}
	
	public final void notifyAdEvent(){
        if (handler != null) {
			handler.sendMessage(Message.obtain(handler, 2));
        }
	}
	

	public void onCreate() {}

	public void onResume() {}
	
	public void onDestroy() {}
	
	public void onPause() {}
	
	/**
	 * Any other value, including the default "top", leaves the current gravity unchanged; a null
	 * align throws on equals.
	 */
	public void setVAlign(String align){
	    this.vAlign = align;
	    
	    if(this.vAlign.equals("bottom")){
	        this.setGravity(Gravity.BOTTOM);
	    }else if(this.vAlign.equals("center")){
	        this.setGravity(Gravity.CENTER_VERTICAL);
	    }
	}	
	
	/**
	 * @deprecated
	 */
	@Deprecated
    public void loadInterstitial(Context context, Handler handler) {

    }
    
    public static void loadInterstitial(Context context, Handler handler, String mediaKey){
    	
    }
    
    public static void loadInterstitial(Context context, AdlibManagerCore manager, Long interval, Handler handler, String platformKey){
    	
    }
    
    public void setAdlibKey(String adlibKey){
    	this.adlibKey = adlibKey;
    }
    
    public String getAdlibKey(){
    	return this.adlibKey;
    }
    
    public void setPlatformName(String platformName){
    	this.platformName = platformName;
    }
    
}
