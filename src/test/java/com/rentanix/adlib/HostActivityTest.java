/*
 * Runs ExampleActivity, built on the SDK's base activity, through a full Robolectric lifecycle and
 * checks its events and banner container. Also checks that test mode sends ad requests to the demo
 * endpoints and never to the live ones.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.rentanix.adlib.example.ExampleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The host base activity, and test mode. */
public class HostActivityTest extends StandInTest {

	@Test
	public void baseActivityForwardsItsLifecycleAndTheBannerApi() throws Exception {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		assertTrue(waitFor(() -> activity.events.contains("banner shown from ADLIB")));
		// The version line is the first event recorded, before the banner event.
		assertEquals("version 1.2.0", activity.events.get(0));
		assertTrue(activity.container.getChildCount() > 0);
		// After destroy the container no longer has a parent.
		controller.pause().stop().destroy();
		assertEquals(null, activity.container.getParent());
	}

	@Test
	public void testModeSendsRequestsToTheDemoUrls() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManager manager = new AdlibManager("EXAMPLE-KEY");
		// Test mode is set before onCreate. The check then covers the whole request log for any
		// "/live" path.
		manager.setAdlibTestMode(true);
		manager.onCreate(host);
		manager.onResume(host);
		manager.requestDynamicViewOnce(320, 50, null);
		manager.loadFullInterstitialAd(host);
		assertTrue(waitFor(() -> !server.requests("/ad/native/demo").isEmpty() && !server.requests("/ad/dynamic/demo").isEmpty()));
		assertFalse(server.requests().toString().contains("/live"));
	}
}
