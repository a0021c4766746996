/*
 * Activity base class that owns one AdlibManager. It creates the manager in onCreate and hands it
 * this activity's lifecycle events and every public ad call, passing itself as the context
 * wherever the manager's method takes one. Subclasses must call the public methods only after
 * super.onCreate has run, because _amanager is assigned there and each method dereferences it. The
 * manager hears resume, pause and destroy before the platform's own handlers run.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.rentanix.adlib.dlg.AdlibDialogAdListener;

public class AdlibActivity extends Activity {
	/**
	 * Created once per onCreate; it is protected so subclasses can reach manager calls that have
	 * no wrapper here.
	 */
	protected AdlibManager _amanager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made after super.onCreate, so the manager receives an activity that has finished the
		// platform's create step.
		_amanager = new AdlibManager();
		_amanager.onCreate(this);
	}
	
	@Override
	protected void onResume() {
		// The manager is told before super.onResume runs; pause and destroy below keep the same
		// manager-first order.
		_amanager.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		_amanager.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		_amanager.onDestroy(this);
		super.onDestroy();
	}
	
	public void setAdsContainer(int layoutId) {
		_amanager.setAdsContainer(layoutId);
	}

	public void bindAdsContainer(AdlibAdViewContainer v) {
		_amanager.bindAdsContainer(v);
	}
	
	/**
	 * Overloads without a Handler or isControlled call the manager's matching shorter overload
	 * rather than passing defaults.
	 */
	public void loadFullInterstitialAd() {
		_amanager.loadFullInterstitialAd(this);
	}

	public void loadFullInterstitialAd(Handler handler) {
		_amanager.loadFullInterstitialAd(this, handler);
	}
	
	public void loadFullInterstitialAd(boolean isControlled) {
		_amanager.loadFullInterstitialAd(this, isControlled);
	}

	public void loadFullInterstitialAd(boolean isControlled, Handler handler) {
		_amanager.loadFullInterstitialAd(this, isControlled, handler);
	}

	public void setVersionCheckingListner(AdlibManager.AdlibVersionCheckingListener vc) {
		_amanager.setVersionCheckingListner(vc);
	}
	
	public void destroyAdsContainer() {
		_amanager.destroyAdsContainer();
	}

	public void requestInterstitial() {
		_amanager.requestInterstitial();
	}
	
	public boolean isLoadedInterstitial() {
		return _amanager.isLoadedInterstitial();
	}

	public void showInterstitial() {
		_amanager.showInterstitial();
	}

	public void showInterstitial(Handler handler) {
		_amanager.showInterstitial(handler);
	}
	
	/**
	 * All the dialog overloads reach one manager call, filling the absent keyset or listener with
	 * null.
	 */
	public void showAdDialog(String message, String positiveBtn, String negativeBtn) {
		_amanager.showAdDialog(message, positiveBtn, negativeBtn, null, null);
	}
	
	public void showAdDialog(String message, String positiveBtn, String negativeBtn, AdlibDialogAdListener listener) {
		_amanager.showAdDialog(message, positiveBtn, negativeBtn, null, listener);
	}
	
	public void showAdDialog(String message, String positiveBtn, String negativeBtn, int[] keyset) {
		_amanager.showAdDialog(message, positiveBtn, negativeBtn, keyset, null);
	}
	
	public void showAdDialog(String message, String positiveBtn, String negativeBtn, int[] keyset, AdlibDialogAdListener listener) {
		_amanager.showAdDialog(message, positiveBtn, negativeBtn, keyset, listener);
	}
	
	public void setAdsHandler(Handler handler) {
		_amanager.setAdsHandler(handler);
	}

	public void setAdlibKey(String key) { _amanager.setAdlibKey(key); }
	
	public void setAdlibTestMode(boolean isTest) { _amanager.setAdlibTestMode(isTest); }
	
	public void requestInterstitialView(Handler handler) {
		_amanager.requestInterstitialView(handler);
	}
	
	public void requestInterstitialView(boolean screenCapture, Handler handler) {
		_amanager.requestInterstitialView(screenCapture, handler);
	}

	public void requestDynamicView(int width, int height, int time, Handler handler) {
		_amanager.requestDynamicView(width, height, time, handler);
	}
}
