package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.rentanix.adlib.example.UnityExample;
import com.rentanix.adlib.unity.AdlibUnityPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Unity plug-in, driven as the example's game scripts drive it. */
public class UnityPluginTest extends StandInTest {

	private static boolean sent(String method) {
		synchronized (UnityPlayer.messages) {
			for (String[] m : UnityPlayer.messages) {
				if (m[0].equals("AdlibCallbacks") && m[1].equals(method)) return true;
			}
		}
		return false;
	}

	@Test
	public void bannerShowsOverTheGameAndInterstitialCallbacksReachUnity() throws Exception {
		UnityPlayer.messages.clear();
		final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityExample.start(game);
		assertTrue(waitFor(() -> NativeAdTest.find(game.getWindow().getDecorView(), AdlibAdViewContainer.class) != null));
		assertEquals("com.rentanix.adlib.example.SampleNetworkView", AdlibConfig.getInstance().getPlatformClass("9"));

		assertTrue(waitFor(() -> sent("OnReceivedInterstitialAd")));
		assertTrue(waitFor(() -> shadowOf(game).peekNextStartedActivity() != null));
		Intent intent = shadowOf(game).getNextStartedActivity();
		ActivityController<AdlibDialogActivity> dialog = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
		dialog.pause().stop().destroy();
		assertTrue(waitFor(() -> sent("OnClosedInterstitialAd")));

		UnityExample.stop();
		assertTrue(waitFor(() -> NativeAdTest.find(game.getWindow().getDecorView(), AdlibAdViewContainer.class) == null));
	}

	@Test
	public void testModeSetRightAfterInitializeFromTheGameThreadReachesTheManager() throws Exception {
		final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Thread unity = new Thread(() -> {
			AdlibUnityPlugin.Initialize(game, "EXAMPLE-KEY", "{}");
			AdlibUnityPlugin.setAdlibTestMode(true);
		});
		unity.start();
		unity.join();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		java.lang.reflect.Field manager = AdlibUnityPlugin.class.getDeclaredField("manager");
		manager.setAccessible(true);
		assertTrue(((AdlibManager) manager.get(AdlibUnityPlugin.instance())).testMode);
	}
}
