package com.rentanix.adlib.platform.banner.ads;

import android.view.ViewGroup;

/**
 * Puts the 3D banner's engine view into the banner and loads its contents, on the main thread.
 */
public final class DravibexShowTask implements Runnable {
    final AdlibAdBannerDravibex owner;

    public DravibexShowTask(AdlibAdBannerDravibex owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The ad may have failed, nulling the loader, before this runs.
        if (owner.viewLoader == null) return;
        // Removed first, since adding a view that already has a parent throws.
        owner.removeView(owner.viewLoader);
        owner.addView(owner.viewLoader, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        owner.viewLoader.loadContents();
    }
}
