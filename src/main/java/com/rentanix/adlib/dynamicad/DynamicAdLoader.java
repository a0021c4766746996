package com.rentanix.adlib.dynamicad;

import android.content.Context;
import android.util.Log;

public final class DynamicAdLoader
{
	public Context context = null;
	public String key = null;
	public DynamicAdListener listener = null;
	public int retries = 0;
	public boolean loading = false;

	/**
	 * Stores the context in the shared DynamicAdCache singleton; a null context leaves every field
	 * unset and only logs.
	 */
	public DynamicAdLoader(Context context)
	{
		if (context == null)
		{
			Log.e("ADLIB_SDK", "Context cannot be null.");
			return;
		}
		this.context = context;
		this.key = null;
		DynamicAdCache.getInstance().context = context;
	}
}
