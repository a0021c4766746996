/*
 * Plain TextView subtype that AdlibNativeLayout finds by class in its inflated layout, fills with
 * the ad's title and makes open the ad.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class Title extends TextView {

    public Title(Context context) {
        super(context);
    }

    public Title(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Title(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
