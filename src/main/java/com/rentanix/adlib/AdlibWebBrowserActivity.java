package com.rentanix.adlib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Empty activity that only calls Activity.onCreate and sets no content.
 */
public class AdlibWebBrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
