/*
 * Callback that receives a numeric error code.
 */
package kr.co.dravibex;

public interface ErrorListener {
	void onError(int errorCode);
}
