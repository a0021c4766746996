package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.rentanix.adlib.platform.AdPlatform;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Start, device id, config fetch and save, version check, hourly re-check. */
public class StartAndConfigTest extends StandInTest {

	@Test
	public void managerFetchesAndSavesTheConfigAndReportsTheVersionOnce() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> versions = new ArrayList<String>();
		final AdlibManager manager = new AdlibManager("EXAMPLE-KEY");
		manager.setVersionCheckingListner(new AdlibManager.AdlibVersionCheckingListener() {
			@Override
			public void gotCurrentVersion(String currentVersion) {
				versions.add(currentVersion);
			}
		});
		manager.onCreate(activity);
		manager.onResume(activity);

		assertTrue(waitFor(() -> !versions.isEmpty()));
		AdPlatform platform = AdPlatform.getInstance();
		assertTrue(platform.getPrefString(activity, "sch", "EXAMPLE-KEY").contains("\"setting\""));
		assertEquals("[\"7\"]", platform.getPrefString(activity, "isch", "EXAMPLE-KEY"));
		assertTrue(platform.getPrefLong(activity, "config_data_utime", "EXAMPLE-KEY") > 0);
		assertEquals("http://127.0.0.1:18080/ad/native/live", platform.adConfig.getNativeAdUrl());
		assertEquals(1, server.requests("/ad/config/init").size());

		// the device id is made once and kept in uuid.dat
		String uuid = platform.udid;
		assertEquals(32, uuid.length());
		assertEquals(uuid, AdlibConfig.getInstance().readFile(AdlibConfig.getInstance().getDataDirectory() + "/uuid.dat"));

		manager.onPause(activity);
		manager.onResume(activity);
		runFor(500);
		assertEquals(1, versions.size());
		assertEquals("1.2.0", versions.get(0));
		manager.onDestroy(activity);
	}

	@Test
	public void twoKeysInOneAppEachKeepTheirConfig() throws Exception {
		start("EXAMPLE-KEY");
		new AdlibManager("NO-FILL").onCreate(host);
		assertTrue(waitFor(() -> AdPlatform.getInstance().isConfigInitialized(host, "NO-FILL")));
		assertTrue(AdPlatform.getInstance().isConfigInitialized(host, "EXAMPLE-KEY"));
	}

	@Test
	public void postWithoutParametersIsSent() throws Exception {
		final List<Integer> answers = new ArrayList<Integer>();
		android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				answers.add(msg.what);
			}
		};
		new com.rentanix.adlib.util.HttpRequestTask(handler).execute("http://127.0.0.1:18080/report/imp", null,
				com.rentanix.adlib.util.HttpRequestTask.RequestMethod.POST);
		assertTrue(waitFor(() -> answers.contains(2)));
	}

	@Test
	public void configForAnUnknownKeyIsNotApplied() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManager manager = new AdlibManager("UNKNOWN-KEY");
		manager.onCreate(activity);
		assertTrue(waitFor(() -> server.requests("/ad/config/init").size() == 1));
		runFor(500);
		assertFalse(AdPlatform.getInstance().isConfigInitialized(activity, "UNKNOWN-KEY"));
		assertEquals("", AdPlatform.getInstance().getPrefString(activity, "sch", "UNKNOWN-KEY"));
		manager.onDestroy(activity);
	}
}
