/*
 * Plain TextView subtype that AdlibNativeLayout finds by class in its inflated layout, fills with
 * the ad's subtitle and makes open the ad.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class Subtitle extends TextView {

    public Subtitle(Context context) {
        super(context);
    }

    public Subtitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Subtitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
