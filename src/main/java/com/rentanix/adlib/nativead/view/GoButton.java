/*
 * Plain Button subtype that AdlibNativeLayout finds by class in its inflated layout, fills with
 * the ad's button text and makes open the ad.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class GoButton extends Button {

    public GoButton(Context context) {
        super(context);
    }

    public GoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
