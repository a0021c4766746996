/*
 * Two Robolectric tests that start a local ad server on port 18080, drive the SDK through a host
 * activity or the Unity plug-in, and print what happened. Each wait loop sleeps on the wall clock
 * and then advances the main looper by the same amount. That lets background HTTP work finish and
 * lets main-thread handlers run. The server is stopped in a finally block, so a failing step still
 * frees the port for the next test.
 */
package com.rentanix.adlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rentanix.adlib.platform.AdPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.StandInAdServer;

/**
 * Starts the example under Robolectric against the stand-in ad server on this machine and prints
 * what the SDK did (README: "Run the example").
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		StandInAdServer server = StandInAdServer.start(18080);
		try {
			// setup() takes the activity through create, start and resume, so onCreate has
			// registered the key and container before the loop starts.
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
			ExampleActivity activity = controller.get();
			// The loop runs at most 60 rounds of 250 ms, about 15 s. It ends early once an event
			// contains "banner shown".
			for (int i = 0; i < 60 && !activity.events.toString().contains("banner shown"); i++) {
				Thread.sleep(250);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			}
			AdPlatform platform = AdPlatform.getInstance();
			// getPrefString returns "" for a missing entry, so sch is printed only as whether it
			// was saved. isch and the update time are printed as stored, with 0 meaning no time.
			System.out.println("[example] config saved: sch=" + !platform.getPrefString(activity, "sch", ExampleActivity.KEY).isEmpty()
					+ ", isch=" + platform.getPrefString(activity, "isch", ExampleActivity.KEY)
					+ ", config_data_utime=" + platform.getPrefLong(activity, "config_data_utime", ExampleActivity.KEY));
			System.out.println("[example] device id: " + platform.udid);
			System.out.println("[example] polling thread running: " + pollingThreads());
			controller.pause().stop().destroy();
			// The pause gives the polling thread a moment to end after onDestroy before it is
			// checked again.
			Thread.sleep(100);
			System.out.println("[example] after onDestroy, polling thread running: " + pollingThreads());
			System.out.println("[example] requests the stand-in server got: " + server.requests());
		} finally {
			server.stop();
		}
	}

	@Test
	public void unity() throws Exception {
		StandInAdServer server = StandInAdServer.start(18080);
		try {
			android.app.Activity game = Robolectric.buildActivity(android.app.Activity.class).setup().get();
			UnityExample.start(game);
			// peekNextStartedActivity only looks at the queue. The 40 rounds of 250 ms allow about
			// 10 s for the interstitial screen to be launched.
			for (int i = 0; i < 40 && shadowOf(game).peekNextStartedActivity() == null; i++) {
				Thread.sleep(250);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			}
			System.out.println("[unity] interstitial screen started: " + (shadowOf(game).getNextStartedActivity() != null));
			UnityExample.pauseAndResume();
			UnityExample.stop();
			System.out.println("[unity] messages sent to the game: " + com.unity3d.player.UnityPlayer.messages.size());
		} finally {
			server.stop();
		}
	}

	/**
	 * Every live thread in the JVM is checked, and a match is any class whose name ends in
	 * "PollingThread".
	 */
	static boolean pollingThreads() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().endsWith("PollingThread") && t.isAlive()) return true;
		}
		return false;
	}
}
