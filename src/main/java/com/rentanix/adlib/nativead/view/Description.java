/*
 * Plain TextView subtype that AdlibNativeLayout finds by class, fills with the ad description and
 * makes open the ad.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class Description extends TextView {

    public Description(Context context) {
        super(context);
    }

    public Description(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
