/*
 * Drives the banner end to end under Robolectric. startBanner attaches an AdlibAdViewContainer to
 * a set-up activity, binds an AdlibManager to it and records each message its ads handler receives
 * as what:obj in messages. Each test then waits with waitFor for those messages, for views found
 * by a depth-first search of the container, or for requests seen by the test server. At the end it
 * destroys the manager or the view.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerNative;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The rotating banner in a host container, and the AdlibAdView banner. */
public class BannerTest extends StandInTest {

	/**
	 * Entries such as 1:ADLIB, matched by the tests as whole strings.
	 */
	private final List<String> messages = new ArrayList<String>();
	private Activity activity;
	private AdlibAdViewContainer container;

	private AdlibManager startBanner(String key) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		container = new AdlibAdViewContainer(activity);
		root.addView(container);
		AdlibManager manager = new AdlibManager(key);
		manager.onCreate(activity);
		// The handler runs on the main looper, so the tests wait for messages with waitFor instead
		// of checking them right away.
		manager.setAdsHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what + ":" + msg.obj);
			}
		});
		manager.bindAdsContainer(container);
		manager.onResume(activity);
		return manager;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return (T) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void nativeBannerShowsReportsItsImpressionAndOpensItsLandingPageOnATap() throws Exception {
		AdlibManager manager = startBanner("EXAMPLE-KEY");
		assertTrue(waitFor(() -> messages.contains("1:ADLIB")));
		AdlibAdBannerNative banner = find(container, AdlibAdBannerNative.class);
		assertNotNull(banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Both the ad's own tracking path and the platform's impression report must reach the test
		// server, and the report's type parameter must be 1.
		assertTrue(waitFor(() -> !server.requests("/track/imp/native-1").isEmpty()));
		assertTrue(waitFor(() -> !server.requests("/report/imp").isEmpty()));
		assertEquals("1", server.requests("/report/imp").get(0).params.get("type"));

		banner.performClick();
		// The tap must start an ACTION_VIEW activity for the ad's landing page, after which the
		// handler also receives 2:ADLIB.
		Intent landing = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, landing.getAction());
		assertEquals("http://127.0.0.1:18080/landing/native-1", landing.getDataString());
		assertTrue(waitFor(() -> messages.contains("2:ADLIB")));
		manager.onDestroy(activity);
	}

	@Test
	public void exchangeBannerShowsWhenTheNativeSourceHasNoAd() throws Exception {
		AdlibManager manager = startBanner("NATIVE-NOFILL");
		// With this key the test expects no native ad, so the container must come to hold the
		// exchange web view, whose loaded HTML contains "Exchange ad".
		assertTrue(waitFor(() -> find(container, NonLeakingWebView.class) != null));
		NonLeakingWebView page = find(container, NonLeakingWebView.class);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Exchange ad"));
		// the web view host's part: the page finished loading
		shadowOf(page).getWebViewClient().onPageFinished(page, "");
		assertTrue(waitFor(() -> messages.contains("1:ADLIB")));
		// onPageFinished is what made the page visible and reported success, which gives the
		// 1:ADLIB message.
		assertEquals(View.VISIBLE, page.getVisibility());
		manager.onDestroy(activity);
	}

	@Test
	public void everySourceFailingReportsErrorAndBannerFailed() throws Exception {
		AdlibManager manager = startBanner("NO-FILL");
		assertTrue(waitFor(() -> messages.contains("-2:ADLIB")));
		// Checked only after -2:ADLIB has arrived, so -1:ADLIB must have been posted by then.
		assertTrue(messages.contains("-1:ADLIB"));
		manager.onDestroy(activity);
	}

	@Test
	public void adViewTellsItsListenerOfTheAd() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibAdView view = new AdlibAdView(activity, "EXAMPLE-KEY");
		activity.setContentView(view);
		view.setAdlibAdListener(new AdlibAdListener() {
			@Override
			public void onReceiveAd() {
				messages.add("received");
			}

			@Override
			public void onFailedToReceiveAd() {
				messages.add("failed");
			}
		});
		// AdlibAdView runs here without a container or manager; the test only needs its listener's
		// onReceiveAd to be called.
		view.startAd();
		assertTrue(waitFor(() -> messages.contains("received")));
		view.destroyAd();
	}
}
