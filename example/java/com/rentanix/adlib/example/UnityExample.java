package com.rentanix.adlib.example;

import android.app.Activity;

import com.rentanix.adlib.unity.AdlibUnityPlugin;

/**
 * Unity's part: the calls a game's scripts make to the plug-in on the game's activity. The
 * callbacks go to the game object named here, through UnityPlayer.UnitySendMessage.
 */
public final class UnityExample {

	/** One third-party banner platform the game binds, by its platform key. */
	public static final String PLATFORMS = "{\"9\": \"com.rentanix.adlib.example.SampleNetworkView\"}";

	public static void start(Activity game) {
		// Initialize comes first with the key and the platform map. The callback name is set
		// before any ad call, so callbacks reach the "AdlibCallbacks" object.
		AdlibUnityPlugin.Initialize(game, ExampleActivity.KEY, PLATFORMS);
		AdlibUnityPlugin.setCallbackHandlerName("AdlibCallbacks");
		AdlibUnityPlugin.ShowBanner("BANNER", false, false, 0);
		AdlibUnityPlugin.LoadInterstitialAd();
		// Loading comes before the request, so the request can find an interstitial being
		// prepared.
		AdlibUnityPlugin.RequestInterstitial();
	}

	public static void showPreloadedInterstitial() {
		AdlibUnityPlugin.ShowInterstitial();
	}

	public static void pauseAndResume() {
		AdlibUnityPlugin.Pause();
		AdlibUnityPlugin.Resume();
	}

	public static void stop() {
		// Only the banner is hidden.
		AdlibUnityPlugin.HideBanner();
	}
}
