/*
 * Builds a string that describes the device's advertising ID by binding to the Play services
 * identifier service and making two raw binder calls. getAdvertisingId first checks that the store
 * package is installed and then binds with an AdServiceConnection, whose one-slot queue hands the
 * binder from onServiceConnected to the calling thread. It wraps that binder in
 * AdvertisingIdServiceProxy, reads the ID and the limit-tracking flag, and unbinds. On success the
 * stored field is overwritten; on failure the previously stored value, null at first, is returned.
 */
package com.rentanix.adlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.rentanix.adlib.util.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * GooglePlayService 설치여부를 체크하여 광고ID를 가져오도록 한다
 * 
 */
public final class AdvertisingIdProvider {
	private String advertisingId = null;
	private static AdvertisingIdProvider instance = null;

	/**
	 * 광고 ID를 "GAID:<id>@<y|n>" 형태로 반환한다
	 */
	public String getAdvertisingId(Context context) {
		try {
			// getPackageInfo throws when the package is absent, so a missing store package ends
			// the method early with the last stored value.
			context.getPackageManager().getPackageInfo("com.android.vending", 0);
		} catch (Exception e) {
			// android vending 이 없으면 안가져옴
			e.printStackTrace();
			return advertisingId;
		}
		final AdServiceConnection connection = new AdServiceConnection();
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		AdIdInfo info = null;
		// When bindService returns false the block is skipped, info stays null and the stored
		// value is returned unchanged.
		if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			try {
				if (connection.bound) {
					throw new IllegalStateException();
				}
				connection.bound = true;
				// take blocks the calling thread until onServiceConnected puts the binder into the
				// queue.
				final AdvertisingIdServiceProxy serviceProxy = new AdvertisingIdServiceProxy(connection.binderQueue.take());
				info = new AdIdInfo(serviceProxy.fetchAdvertisingId(), serviceProxy.isLimitAdTrackingEnabled());

			} catch (Exception e) {
				e.printStackTrace();
				// The finally block still runs after this return, so the service is unbound on
				// failure too.
				return advertisingId;
		 	} finally {
				if (context != null) {
					try {
						context.unbindService(connection);
					} catch (Exception e) {

					}
				}
			}
		}

		if (info != null) {
			final String advertisingId = info.id;
			final boolean limitAdTracking = info.limitAdTracking;

			// Example: id "abc" with limit tracking on gives "GAID:abc@y", and with it off gives
			// "GAID:abc@n".
			this.advertisingId = "GAID:" + advertisingId + "@" + (limitAdTracking ? "y" : "n");
			LogUtil.getInstance().logDebugMode(null, this.advertisingId);
		}
		// The local advertisingId is scoped to the if block, so this returns the field: the newly
		// built string or the previous value.
		return advertisingId;
	}

	@SuppressWarnings("ConstantConditions")
	public static final class AdIdInfo {
		final String id;

		final boolean limitAdTracking;

		AdIdInfo(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}
	}

	static final class AdServiceConnection implements ServiceConnection {
		boolean bound = false;

		/**
		 * With capacity 1, a second put in onServiceConnected waits until the first binder is
		 * taken.
		 */
		final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// An interrupted put is swallowed and leaves the queue empty.
				binderQueue.put(service);
			} catch (InterruptedException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}

	static final class AdvertisingIdServiceProxy implements IInterface {
		private IBinder remote;

		public AdvertisingIdServiceProxy(IBinder remote) {
			this.remote = remote;
		}

		@Override
		public IBinder asBinder() {
			return this.remote;
		}

		public String fetchAdvertisingId() throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();

			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				// Sends transaction code 1 with only the interface token; readException rethrows a
				// remote failure before the string is read.
				this.remote.transact(1, data, reply, 0);
				reply.readException();
				return reply.readString();
			} finally {
				reply.recycle();
				data.recycle();
			}
		}

		public boolean isLimitAdTrackingEnabled() throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();

			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				// The request carries the int 1 after the token, and any nonzero int in the reply
				// is read as true.
				data.writeInt(1);
				this.remote.transact(2, data, reply, 0);
				reply.readException();
				return reply.readInt() != 0;
			} finally {
				reply.recycle();
				data.recycle();
			}
		}
	}

	/**
	 * Creates the shared instance lazily on the first call.
	 */
	public static AdvertisingIdProvider getInstance() {
		if (instance == null) instance = new AdvertisingIdProvider();
		return instance;
	}
}
