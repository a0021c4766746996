/*
 * Drives the 3D ads (interstitial, icon, banner and interstitial source 31) against a local server
 * and an engine library unpacked into the app's files, under Robolectric. device() sets up the
 * hardware the engine checks for, startWithEngine() waits until the engine is ready, and
 * loadUntilReceived() goes through the first answer that only fetches the content pak.
 * showFrames() plays the GL host's surface and frame callbacks by hand. Private fields are read by
 * reflection to reach the renderer's event queue, the menu's buttons, the mic recorder and the
 * ad's timer. Listener callbacks are added to events as strings, so tests can wait for them, count
 * them and clear them.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.adrra.trid.TriDBrowser;
import com.rentanix.adlib.adrra.trid.TriDContentsView;
import com.rentanix.adlib.platform.AdPlatform;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kr.co.dravibex.DravibexAdListener;
import kr.co.dravibex.DravibexConstans;
import kr.co.dravibex.DravibexMenu;
import kr.co.dravibex.DravibexViewLoader;
import kr.co.dravibex.EngineManager;
import kr.co.dravibex.sensor.NoiseRecorder;
import kr.co.dravibex.sensor.OrientationListener;

/** 3D ads on the stand-in engine. */
public class DravibexTest extends StandInTest {

	/**
	 * Every listener callback in arrival order. loadUntilReceived clears it between its two loads.
	 */
	private final List<String> events = new ArrayList<String>();

	/**
	 * Turns each callback into one string: "received", "failed <code>", "interaction <value>", or
	 * the enum name of a status or event such as STARTED, CLICKED or CLOSED.
	 */
	private final DravibexAdListener listener = new DravibexAdListener() {
		@Override
		public void onReceiveAd() {
			events.add("received");
		}

		@Override
		public void onFailedToReceiveAd(AdError error) {
			events.add("failed " + error.getErrorCode());
		}

		@Override
		public void onReceivedInteraction(String value) {
			events.add("interaction " + value);
		}

		@Override
		public void onChangeStatus(DravibexConstans.AdStatus status) {
			events.add(status.name());
		}

		@Override
		public void onReceiveEvent(DravibexConstans.AdEvent event) {
			events.add(event.name());
		}
	};

	/** The device: GL ES 2, free storage and an orientation sensor. */
	private void device() {
		// Replaces host with a fresh activity so the shadow services below belong to the activity
		// the ads will use.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		ConfigurationInfo gl = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 reports GL ES
		// 2.0.
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		// Registers the data directory with large block counts so the device shows free storage.
		ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 1000000, 1000000, 1000000);
		// Lets the engine's later "gyro" request register an OrientationListener on the shadow
		// sensor manager.
		shadowOf((SensorManager) host.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
	}

	/** The SDK's start fetches the config and the engine. */
	private AdlibManager startWithEngine() throws Exception {
		device();
		// onCreate then onResume on the "THREED" key start the config fetch and the engine fetch.
		AdlibManager manager = new AdlibManager("THREED");
		manager.onCreate(host);
		manager.onResume(host);
		// Waits for two conditions together: EngineManager holds no loader, and it reports the
		// engine ready for host.
		assertTrue(waitFor(() -> EngineManager.getLoader() == null && EngineManager.getInstance().isEngineReady(host)));
		return manager;
	}

	/** The GL host's part, which Robolectric does not run: the surface, then frames. */
	static TriDBrowser showFrames(View root) throws Exception {
		// root has to already contain the shown ad, otherwise the assertNotNull fails.
		TriDContentsView view = NativeAdTest.find(root, TriDContentsView.class);
		assertNotNull(view);
		// myRenderer is private and is read by name, so renaming that field breaks these helpers.
		Field rendererField = TriDContentsView.class.getDeclaredField("myRenderer");
		rendererField.setAccessible(true);
		android.opengl.GLSurfaceView.Renderer renderer = (android.opengl.GLSurfaceView.Renderer) rendererField.get(view);
		// The calls follow GL order: created, then changed to a 320 by 480 surface, then three
		// draws. The GL objects are null because Robolectric provides no real context.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 320, 480);
		for (int i = 0; i < 3; i++) renderer.onDrawFrame(null);
		// Returns the view's engine. Tests call notifyToAndroid on it to send the messages the
		// engine would send.
		Field engineField = TriDContentsView.class.getDeclaredField("engineAPI");
		engineField.setAccessible(true);
		return (TriDBrowser) engineField.get(view);
	}

	/** The 3D view that shows contents (a closed one stays behind, emptied). */
	private static DravibexViewLoader shownView(View view) {
		// An empty loader counts as not shown, because a closed view stays in the tree without
		// children. The search then goes on into the sibling subtrees.
		if (view instanceof DravibexViewLoader) return ((DravibexViewLoader) view).getChildCount() > 0 ? (DravibexViewLoader) view : null;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				DravibexViewLoader found = shownView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Looks only at fields declared on owner's own runtime class, so an inherited field throws
	 * NoSuchFieldException. The cast to T is unchecked, so a wrong type fails only where the value
	 * is used.
	 */
	private static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		T value = (T) f.get(owner);
		return value;
	}

	/**
	 * Builds one pointer per id and takes x and y from xy in pairs, so xy needs twice as many
	 * values as ids. For example, ids {0, 1} with 10, 10, 50, 50 put pointer 0 at (10,10) and
	 * pointer 1 at (50,50). Times, meta and button state, device, edge flags, source and flags are
	 * 0, and both precisions are 1.
	 */
	private static MotionEvent touch(int action, int[] ids, float... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The events queued for the engine, each as its type in hex and its wParam. */
	private static List<String> queued(TriDContentsView view) throws Exception {
		Field rendererField = TriDContentsView.class.getDeclaredField("myRenderer");
		rendererField.setAccessible(true);
		List<String> queued = new ArrayList<String>();
		// Each entry of the renderer's queue Vector is formatted as hex type, colon, wParam. For
		// example, type 0x402 with wParam 1 becomes "402:1".
		for (Object event : DravibexTest.<java.util.Vector<?>>field(rendererField.get(view), "queue")) {
			queued.add(Integer.toHexString(DravibexTest.<Integer>field(event, "eventType")) + ":" + DravibexTest.<Long>field(event, "wParam"));
		}
		return queued;
	}

	/** Fetches the 3D ad twice: the first answer names a pak the device lacks, and fetches it. */
	private void loadUntilReceived(Runnable load, String pakDir) throws Exception {
		// The first load has to fail with DRAVIBEX_NO_PAK. The wait for "<pakDir>/sample/1" under
		// the engine directory makes sure the pak is on disk before the second load, which has to
		// report received.
		load.run();
		assertTrue(waitFor(() -> !events.isEmpty()));
		assertEquals("failed " + AdError.DRAVIBEX_NO_PAK.getErrorCode(), events.get(0));
		assertTrue(waitFor(() -> new File(AdPlatform.getInstance().getDravibexDir(host), pakDir + "/sample/1").isFile()));
		// After clearing, the later checks see only the second load's callbacks.
		events.clear();
		load.run();
		assertTrue(waitFor(() -> events.contains("received")));
		runFor(300);
	}

	@Test
	public void interstitialShowsTheViewWithItsMenuAndRelaysEngineEvents() throws Exception {
		startWithEngine();
		FrameLayout parent = new FrameLayout(host);
		host.setContentView(parent);
		final AdlibDravibexAd ad = new AdlibDravibexAd(host, "THREED", parent);
		ad.setAdListener(listener);
		loadUntilReceived(ad::loadAd, "inters");
		// STARTED is checked only after frames have been drawn and some time has passed.
		TriDBrowser engine = showFrames(shownView(parent));
		runFor(300);
		assertTrue(events.contains("STARTED"));

		// touches: a finger left after the first one lifts still moves, and a finger lifted
		// outside the engine's touch area still ends its touch
		TriDContentsView touchView = NativeAdTest.find(parent, TriDContentsView.class);
		// Finger 0 goes down, then finger 1 joins at pointer index 1, which is placed in the
		// action's upper bits with ACTION_POINTER_INDEX_SHIFT. The POINTER_UP has index 0 and
		// lifts finger 0, so the following move carries only finger 1.
		touchView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] {0}, 10, 10));
		touchView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 1}, 10, 10, 50, 50));
		touchView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, 10, 10, 50, 50));
		touchView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] {1}, 60, 60));
		assertTrue(queued(touchView).contains("402:1"));
		// The "layout" message sets the engine's touch area. With these values the view's
		// bottom-right corner falls outside it, which canProcessTouchEvent confirms before the up
		// event is still passed on.
		engine.notifyToAndroid("layout", "0,0,0.5,0.5");
		MotionEvent outside = touch(MotionEvent.ACTION_UP, new int[] {1}, touchView.getWidth() - 1, touchView.getHeight() - 1);
		assertFalse(touchView.canProcessTouchEvent(outside));
		touchView.onTouchEvent(outside);
		assertTrue(queued(touchView).contains("403:1"));
		assertTrue(waitFor(() -> !server.requests("/track/imp/3d").isEmpty()));

		// the menu comes 3.2 s after the contents are ready: replay and sound, no close here
		runFor(3500);
		DravibexViewLoader loader = shownView(parent);
		DravibexMenu menu = NativeAdTest.find(parent, DravibexMenu.class);
		// buttonRects is read by reflection. Its keys have to be exactly 1 and 2, in that
		// iteration order.
		java.util.Map<Integer, ?> buttons = field(menu, "buttonRects");
		assertEquals(java.util.Arrays.asList(1, 2), new ArrayList<Integer>(buttons.keySet()));

		// the engine's requests for sensors start and stop them
		SensorManager sensors = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
		// Listeners are checked on the shadow SensorManager: "on" adds an OrientationListener and
		// "off" removes it.
		engine.notifyToAndroid("gyro", "on");
		assertTrue(shadowOf(sensors).getListeners().stream().anyMatch(l -> l instanceof OrientationListener));
		engine.notifyToAndroid("gyro", "off");
		assertFalse(shadowOf(sensors).getListeners().stream().anyMatch(l -> l instanceof OrientationListener));
		engine.notifyToAndroid("mic", "on");
		// "mic" "on" creates the loader's micRecorder, and its MediaRecorder has to be recording.
		// "off" sets the field back to null.
		NoiseRecorder mic = field(loader, "micRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mic.recorder).getState());
		engine.notifyToAndroid("mic", "off");
		assertEquals(null, field(loader, "micRecorder"));

		// a landing action opens the landing page; a rule index runs its rule's action
		engine.notifyToAndroid("actn", "http://127.0.0.1:18080/landing/3d");
		assertEquals("http://127.0.0.1:18080/landing/3d", shadowOf(host).getNextStartedActivity().getDataString());
		// Each of the two actions, the URL and rule "01", adds a CLICKED event, hence the count of
		// 2.
		engine.notifyToAndroid("actn", "01");
		assertEquals("http://127.0.0.1:18080/landing/3d-rule", shadowOf(host).getNextStartedActivity().getDataString());
		assertEquals(2, java.util.Collections.frequency(events, "CLICKED"));
		// Rule "03" leads to an ACTION_DIAL intent with a tel: URI instead of a landing page.
		engine.notifyToAndroid("actn", "03");
		android.content.Intent dial = shadowOf(host).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());

		// the menu's close key; a sensor still on stops with the view
		engine.notifyToAndroid("gyro", "on");
		// Calling onError(0) on the loader closes the ad. It also unregisters the
		// OrientationListener that was turned on just before.
		loader.onError(0);
		assertTrue(events.contains("CLOSED"));
		assertFalse(shadowOf(sensors).getListeners().stream().anyMatch(l -> l instanceof OrientationListener));
	}

	@Test
	public void iconShowsAgainAfterPauseAndResume() throws Exception {
		startWithEngine();
		FrameLayout parent = new FrameLayout(host);
		host.setContentView(parent);
		final AdlibIconAd icon = new AdlibIconAd(host, "THREED", parent);
		icon.setAdListener(listener);
		// The icon's pak lives under "icon", apart from the interstitial's "inters".
		loadUntilReceived(icon::loadAd, "icon");
		assertNotNull(shownView(parent));
		showFrames(shownView(parent));
		assertTrue(waitFor(() -> events.contains("STARTED")));
		// loading the next ad ends the shown ad's duration timer
		icon.loadAd();
		// timer is declared on the shared base class, so it is read through that class here;
		// field() looks only at the runtime class and would not find it.
		Field timer = kr.co.dravibex.Dravibex.class.getDeclaredField("timer");
		timer.setAccessible(true);
		assertEquals(null, timer.get(icon));
		assertTrue(waitFor(() -> shownView(parent) != null));
		// pauseAd empties the shown view. resumeAd loads again and reports received.
		icon.pauseAd();
		runFor(200);
		assertEquals(null, shownView(parent));
		events.clear();
		icon.resumeAd();
		assertTrue(waitFor(() -> events.contains("received")));
		assertTrue(waitFor(() -> shownView(parent) != null));

		// each ad reports its own interactions
		for (int ad = 1; ad <= 2; ad++) {
			if (ad == 2) icon.resumeAd();
			assertTrue(waitFor(() -> shownView(parent) != null));
			showFrames(shownView(parent)).notifyToAndroid("actn", "02");
			icon.pauseAd();
			runFor(200);
		}
		assertTrue(waitFor(() -> server.requests("/track/interaction/3d").size() == 2));
		assertEquals("1", server.requests("/track/interaction/3d").get(1).params.get("i2"));
	}

	@Test
	public void bannerAndInterstitialSourcesShowThe3dAd() throws Exception {
		// Unlike startWithEngine, nothing waits for the engine here. The test waits only for the
		// banner view of the "THREED-ONLY" key to appear.
		device();
		FrameLayout root = new FrameLayout(host);
		host.setContentView(root);
		AdlibAdViewContainer container = new AdlibAdViewContainer(host);
		root.addView(container);
		final List<Integer> banner = new ArrayList<Integer>();
		AdlibManager manager = new AdlibManager("THREED-ONLY");
		manager.onCreate(host);
		// The ads handler keeps every message's what, so DID_SUCCEED can be awaited once the 3D
		// banner shows.
		manager.setAdsHandler(new android.os.Handler(android.os.Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				banner.add(msg.what);
			}
		});
		manager.bindAdsContainer(container);
		manager.onResume(host);
		// the first turn finds no pak and fetches it; a later turn shows the 3D banner
		assertTrue(waitFor(() -> shownView(container) != null));
		showFrames(shownView(container));
		assertTrue(waitFor(() -> banner.contains(AdlibManagerCore.DID_SUCCEED)));
		assertTrue(waitFor(() -> !server.requests("/track/imp/3d").isEmpty()));
		manager.destroyAdsContainer();

		// interstitial source 31: AdlibDialogActivity shows the 3D interstitial
		final List<Object> results = new ArrayList<Object>();
		android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				results.add(msg.what);
			}
		};
		// without the pak (the preload may already have fetched it) the first try fails and fetches it
		manager.loadFullInterstitialAd(host, handler);
		// In this handler, 1 means shown. Either 1 or INTERSTITIAL_FAILED ends the wait, and when
		// no 1 came a second request is made once the pak file exists.
		assertTrue(waitFor(() -> results.contains(1) || results.contains(AdlibManagerCore.INTERSTITIAL_FAILED)));
		assertTrue(waitFor(() -> new File(AdPlatform.getInstance().getDravibexDir(host), "inters/sample/1").isFile()));
		if (!results.contains(1)) manager.loadFullInterstitialAd(host, handler);
		assertTrue(waitFor(() -> shadowOf(host).peekNextStartedActivity() != null));
		android.content.Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(31, intent.getIntExtra("adMode", 0));
		// Building the activity from the intent with adMode 31 shows the 3D interstitial. The
		// second impression report comes only after its frames are drawn.
		AdlibDialogActivity dialog = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().get();
		runFor(300);
		showFrames(shownView(dialog.getWindow().getDecorView()));
		assertTrue(waitFor(() -> server.requests("/track/imp/3d").size() == 2));
		assertFalse(dialog.isFinishing());
	}

	@Test
	public void engineZipIsUnpackedOnlyWhenEveryFileHasItsSize() throws Exception {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		File engines = new File(AdPlatform.getInstance().getDravibexDir(host), "engines");
		engines.mkdirs();
		// Copies a prepared engine zip into the engines folder. It is then loaded by its path
		// relative to that folder, starting with "/".
		java.nio.file.Files.copy(new File("target/standin/files/engine/tridadrra1126_64.zip").toPath(),
				new File(engines, "good.zip").toPath());
		EngineManager.getInstance().loadEngine(host, "/good.zip");
		assertTrue(EngineManager.getInstance().isEngineReady(host));

		EngineManager.getInstance().deleteEngineLibrary(host);
		// After the library is deleted, a zip whose only entry is a short json.lua has to be
		// rejected. The engine is not ready and json.lua is not written into the files dir.
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(engines, "bad.zip")))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("json.lua"));
			zip.write("-- too short".getBytes());
		}
		EngineManager.getInstance().loadEngine(host, "/bad.zip");
		assertFalse(EngineManager.getInstance().isEngineReady(host));
		assertFalse(new File(host.getFilesDir(), "tridadrra1126/json.lua").exists());
	}
}
