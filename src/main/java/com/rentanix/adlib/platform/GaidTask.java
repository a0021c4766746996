package com.rentanix.adlib.platform;

import android.content.Context;

import com.rentanix.adlib.AdvertisingIdProvider;
import com.rentanix.adlib.util.LogUtil;

/**
 * Reads the advertising id off the main thread (AdvertisingIdProvider blocks), keeps it on the
 * platform and saves it as the "gaid" preference.
 */
public final class GaidTask implements Runnable {

	/**
	 * Kept as given; the task only ever writes to it.
	 */
	private final AdPlatform platform;
	private final Context context;

	public GaidTask(AdPlatform platform, Context context) {
		this.platform = platform;
		// The application context is kept, so the background thread does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
	}

	public void execute() {
		new Thread(this, "adlib-gaid").start();
	}

	@Override
	public void run() {
		try {
			String id = AdvertisingIdProvider.getInstance().getAdvertisingId(context);
			// A null id leaves the earlier gaid and preference as they were.
			if (id != null) {
				platform.gaid = id;
				platform.putPrefString(context, "gaid", id);
			}
		} catch (Exception e) {
			// Any failure is only logged; nothing is stored.
			LogUtil.getInstance().logException(getClass(), e);
		}
	}
}
