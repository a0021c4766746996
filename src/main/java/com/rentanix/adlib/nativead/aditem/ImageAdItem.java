package com.rentanix.adlib.nativead.aditem;

/** An image ad: imageUrl is its main image. */
public class ImageAdItem extends AdItem {
	public String imageUrl;
}
