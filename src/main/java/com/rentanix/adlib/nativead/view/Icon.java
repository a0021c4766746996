/*
 * Plain ImageView subtype that AdlibNativeLayout finds by class in its inflated layout, loads the
 * ad's icon URL into, and makes open the ad.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class Icon extends ImageView {

    public Icon(Context context) {
        super(context);
    }

    public Icon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Icon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
