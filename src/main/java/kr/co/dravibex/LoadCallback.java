/*
 * Callback with no arguments, signalling that a load has finished.
 */
package kr.co.dravibex;

public interface LoadCallback {
	public abstract void onLoaded ();
}
