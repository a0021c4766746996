/*
 * An ad manager whose loading only asks AdPlatform for configuration and relays messages to a
 * caller-supplied Handler. startAdsLoading builds an inner Handler: a message with what 3 repeats
 * the config request, this time with the caller's handler as the target, and any other message is
 * copied to the caller's handler when one is set. requestAds and onContainerAttached do nothing,
 * and onPause only takes the lock.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

public final class HandlerAdlibManager extends AdlibManagerCore {
	
	private Handler handler;

	public HandlerAdlibManager(String adlibKey) {
		this.adlibKey = adlibKey;
	}
	
	public HandlerAdlibManager(String adlibKey, Handler handler) {
		this.adlibKey = adlibKey;
		this.handler = handler;
	}

	@Override
	public final void setAdlibKey(String adlibKey) {
		this.adlibKey = adlibKey;
	}

	@Override
	protected final void startAdsLoading(final Context context) {
		// The no-argument Handler constructor binds to the Looper of the thread that calls
		// startAdsLoading.
		Handler handlerInner = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				switch(msg.what) {
				case 3:
					AdPlatform.getInstance().requestConfigIfNeeded(context, adlibKey, HandlerAdlibManager.this, handler);
					break;
				default:
					// Message.obtain(msg) sends a copy, because the received message is recycled
					// once handleMessage returns.
					if (handler != null) handler.sendMessage(Message.obtain(msg));
				}
			}
		};
					
		AdPlatform.getInstance().requestConfigIfNeeded(context, adlibKey, HandlerAdlibManager.this, handlerInner);
	}

	@Override
	protected final void requestAds() {
	}
	
	@Override
	public final void onPause(Context context) {
		try {
			synchronized(this) {
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(getClass(), e);
		}
	}

	@Override
	public final void onResume(Context context) {
		try {
			synchronized(this) {
				addKeepAliveSurface();
				this.context = context;
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(getClass(), e);
		}
	}

	@Override
	public final void onResume(Context context, Handler handler) {
		try {
			synchronized(this) {
				addKeepAliveSurface();
				// This sets callbackHandler only; the handler field that the inner handler
				// forwards to is unchanged.
				this.callbackHandler = handler;
				this.context = context;
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(getClass(), e);
		}
	}
	
	@Override
	public final void onDestroy(Context context) {
		try {
			synchronized(this) {
				this.context = null;
				// Once this is cleared, messages other than what 3 that reach the inner handler
				// are dropped.
				this.handler = null;
				AdPlatform.getInstance().clearManager(this);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logDebugException(getClass(), e);
		}
	}

	@Override
	protected final void onContainerAttached() {
	}
}
