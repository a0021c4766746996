/*
 * Checks the exit dialog that showAdDialog builds and the campaign dialogs that showDialog picks,
 * under Robolectric with a local ad server. The dialog tests search the latest dialog's decor view
 * with find() to locate texts, buttons and the ad view. They click buttons and then read the
 * clicks list that the listener fills. The campaign tests read the intents the host was asked to
 * start, the show counts that DialogManager keeps, and the request log of the server. The last
 * test puts its own items under one spot and changes AdlibConfig's targetValue between calls to
 * see which item wins.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rentanix.adlib.dlg.AdlibDialogAdListener;
import com.rentanix.adlib.dlg.DialogItem;
import com.rentanix.adlib.dlg.DialogManager;
import com.rentanix.adlib.platform.AdPlatform;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The exit dialog with an ad, and the campaign dialogs. */
public class DialogTest extends StandInTest {

	/**
	 * Button callbacks in the order they arrive, so clicks.get(0) is the first press in a test and
	 * clicks.get(1) is the second.
	 */
	private final List<String> clicks = new ArrayList<String>();

	/**
	 * Depth-first search from view, children in index order, that returns the first view of the
	 * given type whose text equals text. When text is null the cast to TextView is skipped, so any
	 * type, such as the ad view, can be looked up. When text is given, type has to be a TextView
	 * kind.
	 */
	private static View find(View view, String text, Class<?> type) {
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, type);
				if (found != null) return found;
			}
		}
		// Null when neither view nor any descendant matches. Callers that click the result assume
		// a match exists.
		return null;
	}

	/**
	 * As the test shows, the third label ("No", "Stay") fires onLeftClicked and the second label
	 * ("Yes", "Quit") fires onRightClicked.
	 */
	private final AdlibDialogAdListener listener = new AdlibDialogAdListener() {
		@Override
		public void onLeftClicked() {
			clicks.add("left");
		}

		@Override
		public void onRightClicked() {
			clicks.add("right");
		}
	};

	@Test
	public void exitDialogShowsItsTextsAndThePreloadedAdAndItsButtonsReachTheListener() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		manager.showAdDialog("Leave?", "Yes", "No", null, listener);
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNotNull(find(root, "Leave?", TextView.class));
		// With no ad preloaded yet and a null int array, the dialog holds only its texts and
		// buttons, and no AdlibInterstitialView.
		assertNull(find(root, null, AdlibInterstitialView.class));
		find(root, "No", Button.class).performClick();
		assertEquals("left", clicks.get(0));

		// showing it started the preload of the dialog's ad
		assertTrue(waitFor(manager::isAvailableAdDialog));
		// This second call comes after isAvailableAdDialog has turned true and passes a
		// five-element int array, and this time the ad view sits inside the dialog.
		manager.showAdDialog("Quit now?", "Quit", "Stay", new int[] { 300, 250, 0, 0, 10 }, listener);
		root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNotNull(find(root, "Quit now?", TextView.class));
		assertNotNull(find(root, null, AdlibInterstitialView.class));
		find(root, "Quit", Button.class).performClick();
		assertEquals("right", clicks.get(1));
		// Right after the confirm the preloaded ad is no longer available, so the one preload
		// served a single dialog.
		assertFalse(manager.isAvailableAdDialog());
	}

	@Test
	public void exitDialogWithoutAListenerFinishesTheHostOnConfirm() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		// The three-argument form takes no listener, so the confirm label "Yes" has to finish the
		// host activity instead of reporting a click.
		manager.showAdDialog("Leave?", "Yes", "No");
		Dialog dialog = ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), "Yes", Button.class).performClick();
		assertTrue(host.isFinishing());
	}

	@Test
	public void campaignIsFetchedOnceAndItsDialogShowsUntilItsMaxCount() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		// The campaign id is stored in the "campaign" preference for the app key once the config
		// has been handled, and the campaign endpoint was hit exactly once.
		assertTrue(waitFor(() -> "campaign-1".equals(AdPlatform.getInstance().getPrefString(host, "campaign", "EXAMPLE-KEY"))));
		assertEquals(1, server.requests("/dialog/campaign").size());

		// "@start" selects the campaign's start dialog. The intent has to carry type "dialog" and
		// the item id "start-1".
		assertTrue(manager.showDialog(host, "@start"));
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals("dialog", intent.getStringExtra("type"));
		assertEquals("start-1", intent.getStringExtra("did"));
		// Building the activity from that intent, as Android would, leaves it open, and the show
		// count of start-1 is then 1.
		assertFalse(Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().get().isFinishing());
		assertEquals(1, DialogManager.getShowCount(host, "start-1"));

		// After a second show the count is 2 and a third call returns false without raising the
		// count, so this campaign stops after two shows.
		assertTrue(manager.showDialog(host, "@start"));
		assertFalse(manager.showDialog(host, "@start"));
		assertEquals(2, DialogManager.getShowCount(host, "start-1"));

		// the same campaign from the next config is not fetched again
		AdPlatform.getInstance().checkConfig(host, "EXAMPLE-KEY", manager);
		assertTrue(waitFor(() -> server.requests("/ad/config/init").size() == 2));
		// runFor gives any follow-up campaign fetch time to happen before the check that the
		// endpoint still saw one request.
		runFor(500);
		assertEquals(1, server.requests("/dialog/campaign").size());
	}

	@Test
	public void targetRulesAndRateDecideWhichDialogShows() throws Exception {
		AdlibManager manager = start("EXAMPLE-KEY");
		// The items go straight into itemsBySpot under "spot" in list order. Each target is a rule
		// checked against AdlibConfig's targetValue, and a rate of 0 keeps "never" from being
		// shown.
		DialogManager dialogs = DialogManager.getInstance();
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(item("never", "x", 0));
		items.add(item("young", "<=19", 100));
		items.add(item("adult", ">=20", 100));
		items.add(item("exact", "=7", 100));
		dialogs.itemsBySpot.put("spot", items);

		// With 30, "<=19" fails and ">=20" passes, so "adult" is started while "never" is passed
		// over.
		AdlibConfig.getInstance().targetValue = 30;
		assertTrue(manager.showDialog(host, "spot"));
		assertEquals("adult", shadowOf(host).getNextStartedActivity().getStringExtra("did"));
		// With 7, both "<=19" and "=7" match and "young" wins because it comes first, so the first
		// matching item in list order is shown.
		AdlibConfig.getInstance().targetValue = 7;
		assertTrue(manager.showDialog(host, "spot"));
		assertEquals("young", shadowOf(host).getNextStartedActivity().getStringExtra("did"));
		// Removing index 1 drops "young". Since 7 fails ">=20", "exact" is now the first match.
		items.remove(1);
		assertTrue(manager.showDialog(host, "spot"));
		assertEquals("exact", shadowOf(host).getNextStartedActivity().getStringExtra("did"));
		assertEquals(0, DialogManager.getShowCount(host, "never"));
		// A null context gives -1, unlike the 0 of an item that was simply never shown.
		assertEquals(-1, DialogManager.getShowCount(null, "adult"));
	}

	/**
	 * Every item gets a max count of 5, so the few shows in one test never hit the limit.
	 */
	private static DialogItem item(String id, String target, int rate) {
		DialogItem item = new DialogItem();
		item.id = id;
		item.spot = "spot";
		item.target = target;
		item.maxCount = 5;
		item.rate = rate;
		return item;
	}
}
