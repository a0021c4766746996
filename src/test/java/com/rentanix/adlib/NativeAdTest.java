/*
 * Tests native ad queries, AdlibNativeLayout binding, AdlibNativeHelper's video handling in a
 * list, the AdlibVideoPlayer screen, and FileDownloader against local servers. The listener
 * collects items and error codes. The layout and helper tests first load three items, of which one
 * is a video. find() is a type-only tree search that DravibexTest uses too.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.graphics.SurfaceTexture;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.rentanix.adlib.example.R;
import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.nativead.layout.AdlibNativeLayout;
import com.rentanix.adlib.nativead.view.GoButton;
import com.rentanix.adlib.nativead.view.Title;
import com.rentanix.adlib.nativead.view.VideoPlayer;
import com.rentanix.adlib.platform.nativeads.AdlibNativeAdListener;
import com.rentanix.adlib.platform.nativeads.AdlibNativeHelper;
import com.rentanix.adlib.platform.nativeads.AdlibNativeImageAdListener;
import com.rentanix.adlib.platform.nativeads.AdlibNativeItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Native ads, their layout, and the video ad screen. */
public class NativeAdTest extends StandInTest {

	private final List<AdlibNativeItem> items = new ArrayList<AdlibNativeItem>();
	private final List<Integer> errors = new ArrayList<Integer>();

	private final AdlibNativeAdListener listener = new AdlibNativeAdListener() {
		@Override
		public void onReceiveAd(ArrayList<AdlibNativeItem> ads) {
			// Adds every item of each answer, so several queries pile up until the list is
			// cleared.
			items.addAll(ads);
		}

		@Override
		public void onError(int errcode) {
			errors.add(errcode);
		}
	};

	@Test
	public void queryGivesTheRequestedItemsOrAnError() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		// Asks for 3 items of any type. The third argument is the timeout, which the no-answer
		// test lowers to 1.
		manager.loadNativeAd(3, AdlibConfig.ContentType.ALL, 10, listener);
		assertTrue(waitFor(() -> items.size() == 3));
		int videos = 0;
		for (AdlibNativeItem item : items) {
			if (item.getContentType() == AdlibConfig.ContentType.VIDEO) videos++;
		}
		assertEquals(1, videos);

		// A count of 0 reports error 200 right away, since it is checked without any wait.
		manager.loadNativeAd(0, AdlibConfig.ContentType.ALL, 10, listener);
		assertEquals(200, (int) errors.get(0));

		final List<AdlibNativeItem> images = new ArrayList<AdlibNativeItem>();
		// The image listener form delivers a single item, and it has to be IMAGE.
		manager.loadNativeAd(10, new AdlibNativeImageAdListener() {
			@Override
			public void onReceiveAd(AdlibNativeItem ad) {
				images.add(ad);
			}

			@Override
			public void onError(int errcode) {
				errors.add(errcode);
			}
		});
		assertTrue(waitFor(() -> images.size() == 1));
		assertEquals(AdlibConfig.ContentType.IMAGE, images.get(0).getContentType());

		// a later query reaches its own listener alone, with only the type it asked for
		items.clear();
		manager.loadNativeAd(1, AdlibConfig.ContentType.VIDEO, 10, listener);
		assertTrue(waitFor(() -> !items.isEmpty()));
		assertEquals(1, items.size());
		assertEquals(AdlibConfig.ContentType.VIDEO, items.get(0).getContentType());
		assertEquals(1, images.size());
	}

	@Test
	public void queryWithNoAnswerEndsWithAnErrorAfterItsTimeout() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		// With the server stopped the query gets no answer. Timeout 1 ends it with error 200 and
		// no items, and the server is restarted on the same port afterwards.
		server.stop();
		manager.loadNativeAd(3, AdlibConfig.ContentType.ALL, 1, listener);
		assertTrue(waitFor(() -> !errors.isEmpty()));
		assertEquals(200, (int) errors.get(0));
		assertTrue(items.isEmpty());
		server = standin.StandInAdServer.start(18080);
	}

	@Test
	public void layoutBindsAnItemReportsItsImpressionAndOpensTheLandingPageOrThePlayer() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		manager.loadNativeAd(3, AdlibConfig.ContentType.ALL, 10, listener);
		assertTrue(waitFor(() -> items.size() == 3));
		FrameLayout list = new FrameLayout(host);
		host.setContentView(list);

		// Inflates R.layout.native_ad with list as the parent.
		AdlibNativeLayout layout = new AdlibNativeLayout(host, R.layout.native_ad, list);
		AdlibNativeItem image = null, video = null;
		for (AdlibNativeItem item : items) {
			if (item.getContentType() == AdlibConfig.ContentType.VIDEO) video = item;
			else if ("Native ad one".equals(item.getTitle())) image = item;
		}
		layout.setAdsData(image);
		list.addView(layout);
		// Idling the main looper lets the bound views update before their texts are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Native ad one", find(layout, Title.class).getText().toString());
		assertEquals("Open", find(layout, GoButton.class).getText().toString());
		assertNotNull(layout.banner.imageView);
		// Binding and attaching the layout sends the impression for native-1, and tapping the
		// title opens its landing page.
		assertTrue(waitFor(() -> !server.requests("/track/imp/native-1").isEmpty()));
		find(layout, Title.class).performClick();
		assertEquals("http://127.0.0.1:18080/landing/native-1", shadowOf(host).getNextStartedActivity().getDataString());

		// Rebinding to the video item switches the banner from imageView to videoPlayer. The go
		// button starts AdlibVideoPlayer with v_report_url and sends a show report.
		layout.setAdsData(video);
		assertNotNull(layout.banner.videoPlayer);
		find(layout, GoButton.class).performClick();
		Intent player = shadowOf(host).getNextStartedActivity();
		assertEquals(AdlibVideoPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/track/time/native-3", player.getStringExtra("v_report_url"));
		assertTrue(waitFor(() -> !server.requests("/track/show/native-3").isEmpty()));

		// the player plays, and reports the time watched when it is left
		AdlibVideoPlayer screen = Robolectric.buildActivity(AdlibVideoPlayer.class, player).setup().get();
		android.widget.VideoView videoView = find(screen.getWindow().getDecorView(), android.widget.VideoView.class);
		assertEquals("http://127.0.0.1:18080/files/video/full.mp4", shadowOf(videoView).getVideoURIString());
		// Firing onPrepared starts playback, and back is refused while the video plays. After an
		// error, back closes the screen and the time report has complete "N".
		shadowOf(videoView).getOnPreparedListener().onPrepared(null);
		assertTrue(videoView.isPlaying());
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		shadowOf(videoView).getOnErrorListener().onError(null, 1, 0);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertTrue(waitFor(() -> !server.requests("/track/time/native-3").isEmpty()));
		assertEquals("N", server.requests("/track/time/native-3").get(0).params.get("complete"));
	}

	@Test
	public void helperPlaysTheVideosOnScreenAndStopsThoseScrolledAway() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		manager.loadNativeAd(3, AdlibConfig.ContentType.ALL, 10, listener);
		assertTrue(waitFor(() -> items.size() == 3));
		final ArrayList<Object> rows = new ArrayList<Object>();
		// Only video items become rows.
		for (AdlibNativeItem item : items) {
			if (item.getContentType() == AdlibConfig.ContentType.VIDEO) rows.add(item);
		}
		final AdlibNativeHelper helper = new AdlibNativeHelper(host);
		ListView list = new ListView(host);
		host.setContentView(list);
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return rows.size(); }
			public Object getItem(int p) { return rows.get(p); }
			public long getItemId(int p) { return p; }
			public View getView(int p, View convertView, ViewGroup parent) {
				return helper.getView(p, convertView, rows, R.layout.native_ad, parent);
			}
		});
		runFor(300);
		// the view host's part: the video's surface is there
		VideoPlayer player = ((AdlibNativeLayout) list.getChildAt(0)).banner.videoPlayer;
		player.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
		// When scrolling stops with the video row on screen, exactly one media player is kept.
		helper.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, NativeAdManager.getInstance().mediaPlayers.size());

		// Dropping the adapter takes the row off screen, and the next idle state frees its player.
		list.setAdapter(null);
		runFor(100);
		helper.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(NativeAdManager.getInstance().mediaPlayers.isEmpty());
	}

	@Test
	public void videoWatchedToItsEndLetsTheViewerLeaveDuringAForcedTime() throws Exception {
		start("EXAMPLE-KEY");
		// Builds the player intent by hand with a force_time of 30, a play URL and a report URL.
		Intent player = new Intent(host, AdlibVideoPlayer.class).putExtra("force_time", 30)
				.putExtra("play_url", "http://127.0.0.1:18080/files/video/full.mp4")
				.putExtra("v_report_url", "http://127.0.0.1:18080/track/time/full");
		AdlibVideoPlayer screen = Robolectric.buildActivity(AdlibVideoPlayer.class, player).setup().get();
		android.widget.VideoView videoView = find(screen.getWindow().getDecorView(), android.widget.VideoView.class);
		shadowOf(videoView).getOnPreparedListener().onPrepared(null);
		videoView.seekTo(1000);
		runFor(1000);
		// Completion after about a second of play still lets back close the screen despite
		// force_time, and the report has complete "Y".
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertTrue(waitFor(() -> !server.requests("/track/time/full").isEmpty()));
		assertEquals("Y", server.requests("/track/time/full").get(0).params.get("complete"));
	}

	@Test
	public void downloaderFetchesAgainAndRestartsAFileTheServerSendsWhole() throws Exception {
		host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		java.io.File first = new java.io.File(host.getCacheDir(), "first.png");
		java.io.File second = new java.io.File(host.getCacheDir(), "second.png");
		com.rentanix.adlib.util.FileDownloader downloader = new com.rentanix.adlib.util.FileDownloader();
		downloader.downloadToFile("http://127.0.0.1:18080/files/img/icon.png", first.getPath());
		// One downloader runs two downloads in turn. Each wait needs the worker thread to end and
		// the file to be non-empty.
		assertTrue(waitFor(() -> !downloader.workerThread.isAlive() && first.length() > 0));
		downloader.downloadToFile("http://127.0.0.1:18080/files/img/main.png", second.getPath());
		assertTrue(waitFor(() -> !downloader.workerThread.isAlive() && second.length() > 0));

		// a server that ignores Range answers the whole file, which replaces the partial one
		com.sun.net.httpserver.HttpServer whole = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 18081), 0);
		whole.createContext("/", ex -> {
			byte[] body = "0123456789".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		whole.start();
		try {
			java.io.File partial = new java.io.File(host.getCacheDir(), "partial.bin");
			// The file starts with 5 bytes. It has to end as exactly the 10-byte body, not those
			// bytes followed by the body.
			java.nio.file.Files.write(partial.toPath(), "01234".getBytes());
			com.rentanix.adlib.util.FileDownloader again = new com.rentanix.adlib.util.FileDownloader();
			again.downloadToFile("http://127.0.0.1:18081/partial.bin", partial.getPath());
			assertTrue(waitFor(() -> !again.workerThread.isAlive()));
			assertEquals("0123456789", new String(java.nio.file.Files.readAllBytes(partial.toPath())));
		} finally {
			// Stopping in finally frees port 18081 even when an assertion fails.
			whole.stop(0);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return (T) view;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
