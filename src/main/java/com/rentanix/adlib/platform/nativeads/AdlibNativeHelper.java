/*
 * Supplies list rows for native ads and starts or stops their video as the list scrolls. getView
 * builds or reuses an AdlibNativeLayout for each row and fills it with the item at that position.
 * When scrolling becomes idle, onScrollStateChanged stops video in tracked layouts that are no
 * longer visible children and starts it in every visible one. playingLayouts is the state shared
 * by those two scroll passes.
 */
package com.rentanix.adlib.platform.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.rentanix.adlib.nativead.layout.AdlibNativeLayout;

import java.util.ArrayList;

public class AdlibNativeHelper {

	private ViewHolder holder;
	private Context context;
	
	private ArrayList<AdlibNativeLayout> playingLayouts = new ArrayList<AdlibNativeLayout>();
	
	/**
	 * AdlibNativeAd를 뿌리는 ListView사용 시에 Helper 객체를 통해
	 * AdlibNativeAd를 생성 / 갱신
	 * 스크롤 이벤트를 받아서 애니메이션 제어 가능 
	 */
	public AdlibNativeHelper(Context context){
		this.context = context;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, 
          int visibleItemCount, int totalItemCount) {
    }
	
	/**
	 * Native ad 애니메이션 제어용 이벤트 입니다.
	 * 모든 아이템을 확인하여 정지 / 재생 처리를 합니다.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch (scrollState) {
	      case OnScrollListener.SCROLL_STATE_FLING:
	          break;
	      case OnScrollListener.SCROLL_STATE_IDLE:
	    	  	
	    	  	// A tracked layout is stopped only if it is not among the list's current children;
	    	  	// the i-- keeps the index on the element that shifted into the removed slot.
	    	  	for(int i=0; i<playingLayouts.size(); i++){
	    	  		
	    	  		AdlibNativeLayout layout = playingLayouts.get(i);
	    	  		
	    	  		boolean isFound = false;
	    	  		
	    	  		for(int j=0; j<view.getChildCount(); j++){
	    	  			if(layout == view.getChildAt(j)){
	    	  				isFound = true;
	    	  				break;
	    	  			}
	    	  		}
	    	  		
	    	  		if(!isFound){
	    	  			// Errors from the player are ignored, so one broken layout does not halt
	    	  			// the pass.
	    	  			try{
			    	  		if(layout.banner!=null && layout.banner.videoPlayer != null)
								layout.banner.videoPlayer.stop();
	    	  			}catch(Exception e){}
	    	  			
	    	  			playingLayouts.remove(layout);
	    	  			i--;
	    	  		}
	    	  	}
	    	  	
	    	  	// Only children that are an AdlibNativeLayout get playback; other rows are
	    	  	// skipped.
	    	  	for(int i=0; i<view.getChildCount(); i++){
	    	  		View child = view.getChildAt(i);
	    	  		if(child instanceof AdlibNativeLayout){
	    	  			AdlibNativeLayout nativeLayout = (AdlibNativeLayout) child;
	    	  			try{
	    	  				if(nativeLayout.banner!=null && nativeLayout.banner.videoPlayer != null)
	    	  					nativeLayout.banner.videoPlayer.startPlayback();
	  		    	  	}catch(Exception e){}
	    	  		
	    	  			playingLayouts.add(nativeLayout);
	    	  		}
	    	  	}
	          break;
	      case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	    	  	break;
		}
    }

	/**
	 * AdlibNativeLayout을 생성하거나 재사용합니다.
	 * 1. Native Ad 리스트
	 * 2. layout id
	 * 3. 생성 부모뷰
	 * 
	 * @return AdlibNativeLayout
	 */
	
	public View getView(int position, View convertView, ArrayList<Object> list, int layoutId, ViewGroup parent) {
        try{
        		// A new row gets a layout plus a ViewHolder stored as its tag; a recycled row
        		// reads its holder back from the tag.
        		if(convertView == null){
        			convertView = new AdlibNativeLayout(context, layoutId, parent);
	        		holder = new ViewHolder();        	
	        		holder.layout = (AdlibNativeLayout)convertView;
	        		
					convertView.setTag(holder);
        		}
        		else {
        			holder = (ViewHolder) convertView.getTag();        		
        		}
        		
        		// Elements of list must be AdlibNativeItem; any exception while binding empties
        		// the holder's layout, and the row is still returned.
        		holder.layout.setAdsData((AdlibNativeItem)list.get(position));
    		} catch(Exception e){
    			if(holder!=null && holder.layout!=null){
    				holder.layout.removeAllViews();
    			}
    		}
    		return convertView;
	}
	
	public final class ViewHolder {	    
	    AdlibNativeLayout layout;
	}
}
