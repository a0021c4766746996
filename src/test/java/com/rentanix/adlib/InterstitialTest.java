/*
 * Runs full-screen interstitials: shown at once, timed, from the exchange source, failing,
 * preloaded, and as a view handed to the host. startedDialog() takes the intent the SDK gave the
 * host and builds AdlibDialogActivity from it, because Robolectric records a start but does not
 * launch it. The handler records each message's what, or "view" for a received
 * AdlibInterstitialView, so tests can assert the order of outcomes.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Interstitial now, preloaded, and as an embeddable view. */
public class InterstitialTest extends StandInTest {

	private final List<Object> results = new ArrayList<Object>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// "view" only when what is 1 and obj is an AdlibInterstitialView. Otherwise the bare
			// what, such as 1, -1 or INTERSTITIAL_SHOWED.
			results.add(msg.what == 1 && msg.obj instanceof AdlibInterstitialView ? "view" : msg.what);
		}
	};

	/** The activity the SDK started from the host, created as Android would. */
	private ActivityController<AdlibDialogActivity> startedDialog() throws Exception {
		assertTrue(waitFor(() -> shadowOf(host).peekNextStartedActivity() != null));
		Intent intent = shadowOf(host).getNextStartedActivity();
		// Fails fast when the host started something other than AdlibDialogActivity.
		assertEquals(AdlibDialogActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
	}

	@Test
	public void interstitialNowShowsTheNativeAdAndTellsShownAndClosed() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		manager.loadFullInterstitialAd(host, handler);
		ActivityController<AdlibDialogActivity> dialog = startedDialog();
		assertNotNull(dialog.get().findViewById(android.R.id.content));
		assertTrue(waitFor(() -> results.contains(AdlibManagerCore.INTERSTITIAL_SHOWED)));
		// 1 arrives first, ahead of INTERSTITIAL_SHOWED.
		assertEquals(1, results.get(0));
		// Destroying the activity has to send INTERSTITIAL_CLOSED.
		dialog.pause().stop().destroy();
		assertTrue(waitFor(() -> results.contains(AdlibManagerCore.INTERSTITIAL_CLOSED)));
	}

	@Test
	public void timedInterstitialClosesItselfAfterItsSeconds() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		// A 2-second interstitial stays open at first and is finishing once 2.5 s have passed.
		manager.loadFullInterstitialAd(host, 2, handler);
		ActivityController<AdlibDialogActivity> dialog = startedDialog();
		assertFalse(dialog.get().isFinishing());
		runFor(2500);
		assertTrue(dialog.get().isFinishing());
	}

	@Test
	public void exchangeSourceIsShownWhenNativeHasNoAd() throws Exception {
		AdlibManager manager = start("NATIVE-NOFILL");
		manager.loadFullInterstitialAd(host, handler);
		ActivityController<AdlibDialogActivity> dialog = startedDialog();
		// Under "NATIVE-NOFILL" the activity is started with adMode 21 and data holding the
		// exchange ad.
		assertEquals(21, dialog.getIntent().getIntExtra("adMode", 0));
		assertTrue(dialog.getIntent().getStringExtra("data").contains("Exchange ad"));
		assertFalse(dialog.get().isFinishing());
	}

	@Test
	public void everySourceFailingTellsTheHandlerFailedAndAllFailed() throws Exception {
		AdlibManager manager = start("NO-FILL");
		manager.loadFullInterstitialAd(host, handler);
		assertTrue(waitFor(() -> results.contains(AdlibManagerCore.INTERSTITIAL_FAILED)));
		// -1 for the failing source arrives before INTERSTITIAL_FAILED.
		assertEquals(-1, results.get(0));
	}

	@Test
	public void aPlatformWithoutItsClassFailsAndTheChainGoesOn() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		// Saves a chain of "99" then "7" for the key. "99" fails first with -1 and "7" still shows
		// with 1.
		com.rentanix.adlib.platform.AdPlatform.getInstance().savePrefString(host, "isch", "EXAMPLE-KEY", "[\"99\",\"7\"]");
		manager.loadFullInterstitialAd(host, handler);
		startedDialog();
		assertEquals(-1, results.get(0));
		assertTrue(waitFor(() -> results.contains(1)));
	}

	@Test
	public void preloadRunsAgainAfterPauseAndTheHandlerResume() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		manager.onPause(host);
		// The handler form of onResume after a pause still has to let requestInterstitial preload.
		manager.onResume(host, handler);
		manager.requestInterstitial();
		assertTrue(waitFor(manager::isLoadedInterstitial));
	}

	@Test
	public void preloadedInterstitialIsShownOnRequestAndExpiresAfterTenMinutes() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		assertFalse(manager.isLoadedInterstitial());
		manager.requestInterstitial();
		assertTrue(waitFor(manager::isLoadedInterstitial));
		manager.showInterstitial(handler);
		ActivityController<AdlibDialogActivity> dialog = startedDialog();
		// The "preload" extra marks the shown ad as one taken from the preload.
		assertTrue(dialog.getIntent().getBooleanExtra("preload", false));
		assertTrue(waitFor(() -> results.contains(AdlibManagerCore.INTERSTITIAL_SHOWED)));

		// showing starts the next preload; a preloaded ad older than ten minutes is dropped
		assertTrue(waitFor(manager::isLoadedInterstitial));
		// Backdating adDate by 600001 ms, one past ten minutes, makes isLoadedInterstitial false.
		manager.cachedAd.put("adDate", System.currentTimeMillis() - 600001L);
		assertFalse(manager.isLoadedInterstitial());
	}

	@Test
	public void interstitialViewIsHandedToTheHost() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		manager.requestInterstitialView(handler);
		assertTrue(waitFor(() -> results.contains("view")));
	}
}
