/*
 * Wraps one parsed native ad together with its media key and content type. Each text getter reads
 * the matching AdItem field and returns null when no AdItem is set. contentType is filled in by
 * the loader in this package.
 */
package com.rentanix.adlib.platform.nativeads;

import com.rentanix.adlib.AdlibConfig.ContentType;
import com.rentanix.adlib.nativead.aditem.AdItem;

public class AdlibNativeItem{
	
	public String adlibKey;
	public AdItem adItem;
	ContentType contentType;
	
	public ContentType getContentType(){
		return contentType;
	}
	
	public String getTitle(){
		if(adItem!=null)
			return adItem.title;
		else return null;
	}
	
	public String getSubTitle(){
		if(adItem!=null)
			return adItem.subtitle;
		else return null;
	}
	
	public String getIconUrl(){
		if(adItem!=null)
			return adItem.iconUrl;
		else return null;
	}
	
	public String getDescription(){
		if(adItem!=null)
			return adItem.description;
		else return null;
	}
	
	public String getBtnText(){
		if(adItem!=null)
			return adItem.buttonText;
		else return null;
	}
}
