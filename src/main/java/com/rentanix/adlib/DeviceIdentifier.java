package com.rentanix.adlib;

import com.rentanix.adlib.util.LogUtil;

/**
 * The device id the SDK sends with its requests: kept in uuid.dat and the "randomUUID"
 * preference (AdlibManagerCore.onCreate).
 */
public final class DeviceIdentifier {

	private static DeviceIdentifier instance = null;

	public String uuid = null;

	public static synchronized DeviceIdentifier getInstance() {
		if (instance == null) instance = new DeviceIdentifier();
		return instance;
	}

	/** 32-character hex MD5 of the text. */
	public static String md5(String text) {
		// Same result as AdPlatform.md5, which calls this method.
		return LogUtil.md5Hex(text);
	}
}
