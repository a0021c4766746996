/*
 * Checks the repeating and one-shot dynamic view requests and AdlibImageAdView against a local
 * server. The handler and the listener both write into results: a delivered AdlibDynamicView is
 * kept as itself, any other message as its what, and listener calls as "received" or "failed".
 * Tests wait on results and on the server's request log.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The timed dynamic view and the image ad view. */
public class DynamicAdTest extends StandInTest {

	private final List<Object> results = new ArrayList<Object>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// For example, a click adds 2 and a failed request adds -1, while a delivered view is
			// kept as the view so its image can be tapped.
			results.add(msg.obj instanceof AdlibDynamicView ? msg.obj : msg.what);
		}
	};

	@Test
	public void dynamicViewIsDeliveredAgainEveryTenSecondsUntilStopped() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		manager.requestDynamicView(320, 50, 5, handler);
		assertTrue(waitFor(() -> results.size() == 1));
		AdlibDynamicView view = (AdlibDynamicView) results.get(0);
		assertTrue(view.isLoaded());
		assertTrue(shadowOf(view.imageView.getDrawable()) != null);
		assertEquals("320", server.requests("/ad/dynamic/live").get(0).params.get("width"));

		// Tapping the image starts the landing page intent and sends 2 to the handler.
		view.imageView.performClick();
		assertEquals("http://127.0.0.1:18080/landing/dynamic", shadowOf(host).getNextStartedActivity().getDataString());
		assertTrue(waitFor(() -> results.contains(2)));

		assertTrue(waitFor(() -> server.requests("/ad/dynamic/live").size() == 2));
		// the next view's image is cached; its tap is reported as the first one's
		assertTrue(waitFor(() -> results.size() == 3));
		((AdlibDynamicView) results.get(2)).imageView.performClick();
		assertTrue(waitFor(() -> results.lastIndexOf(2) == 3));
		// After stopDynamicView, 11 s pass with no third request, longer than the ten-second
		// repeat.
		manager.stopDynamicView();
		runFor(11000);
		assertEquals(2, server.requests("/ad/dynamic/live").size());
	}

	@Test
	public void dynamicViewWithAShortIntervalComesAgainAfterPauseAndResume() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		// With 0 as the last argument, pause and resume alone have to bring the second request.
		manager.requestDynamicView(320, 50, 0, handler);
		assertTrue(waitFor(() -> server.requests("/ad/dynamic/live").size() == 1));
		manager.onPause(host);
		manager.onResume(host);
		assertTrue(waitFor(() -> server.requests("/ad/dynamic/live").size() == 2));
		manager.stopDynamicView();
	}

	@Test
	public void failedRequestReachesTheHandlerAndTheImageViewListener() throws Exception {
		// Under "NO-FILL" the one-shot request sends -1 to the handler, and the image view calls
		// onFailedToReceiveAd.
		AdlibManager manager = start("NO-FILL");
		manager.requestDynamicViewOnce(320, 50, handler);
		assertTrue(waitFor(() -> results.contains(-1)));

		AdlibImageAdView imageView = new AdlibImageAdView(host, "NO-FILL");
		imageView.setAdListener(listener);
		imageView.loadAd();
		assertTrue(waitFor(() -> results.contains("failed")));
	}

	@Test
	public void imageAdViewShowsItsImage() throws Exception {
		start("EXAMPLE-KEY");
		AdlibImageAdView imageView = new AdlibImageAdView(host, "EXAMPLE-KEY");
		host.setContentView(imageView);
		imageView.setAdListener(listener);
		imageView.loadAd();
		assertTrue(waitFor(() -> results.contains("received")));
		assertTrue(imageView.imageView.getDrawable() != null);
		// The image ad view asks the dynamic endpoint for a height of 480.
		assertEquals("480", server.requests("/ad/dynamic/live").get(0).params.get("height"));
	}

	private final AdlibAdListener listener = new AdlibAdListener() {
		@Override
		public void onReceiveAd() {
			results.add("received");
		}

		@Override
		public void onFailedToReceiveAd() {
			results.add("failed");
		}
	};
}
