package com.rentanix.adlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.rentanix.adlib.dlg.DialogManager;
import com.rentanix.adlib.dravibex.DravibexManager;
import com.rentanix.adlib.dynamicad.DynamicAdCache;
import com.rentanix.adlib.exad.ExAdCache;
import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.platform.AdPlatform;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInAdServer;

/**
 * Runs each test against the stand-in ad server that the example manifest's ADLIB_GW_URL names,
 * with the SDK's process-wide singletons fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

	protected StandInAdServer server;
	protected Activity host;

	@Before
	public void startServer() throws Exception {
		for (Class<?> c : new Class<?>[] { AdPlatform.class, AdlibConfig.class, DialogManager.class, DeviceIdentifier.class,
				NativeAdManager.class, ExAdCache.class, DynamicAdCache.class, DravibexManager.class,
				com.rentanix.adlib.report.ImpressionReporter.class, com.rentanix.adlib.unity.AdlibUnityPlugin.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Field unity = com.rentanix.adlib.unity.AdlibUnityPlugin.class.getDeclaredField("isUnityPlayer");
		unity.setAccessible(true);
		unity.set(null, false);
		AdConstants.SDK_NATIVE_AD_MODE = AdConstants.SDK_EXCHANGE_AD_MODE = AdConstants.SDK_DRAVIBEX_AD_MODE = 0;
		server = StandInAdServer.start(18080);
	}

	@After
	public void stopServer() {
		server.stop();
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
	}

	/** A host activity with a manager for the key, started, once its config has arrived. */
	protected AdlibManager start(String key) throws Exception {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManager manager = new AdlibManager(key);
		manager.onCreate(host);
		manager.onResume(host);
		assertTrue(waitFor(() -> AdPlatform.getInstance().isConfigInitialized(host, key)));
		return manager;
	}

	/** Runs the main looper (and lets the SDK's threads work) until the condition holds. */
	protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (condition.call()) return true;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return condition.call();
	}

	/** Runs the main looper for the given time, letting the SDK's threads work meanwhile. */
	protected static void runFor(long millis) throws Exception {
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
