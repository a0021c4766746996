/*
 * Callback that takes a command string and a parameter string and returns an int.
 */
package com.rentanix.adlib.adrra.trid;

public interface OnNotifyListener {
	public int onNotify(String command, String param);
}
