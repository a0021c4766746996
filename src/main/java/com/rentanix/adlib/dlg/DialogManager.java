package com.rentanix.adlib.dlg;

import android.content.Context;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Campaign dialogs per spot, their show counts, and the display settings that gate the start and
 * exit interstitials.
 */
public final class DialogManager {

	private static final String PREFS_NAME = "adlib_dialog";

	private static DialogManager instance = null;

	/**
	 * Replaced as a whole by parse, never edited in place, so a failed parse keeps the previous
	 * items.
	 */
	public Map<String, ArrayList<DialogItem>> itemsBySpot = new Hashtable<String, ArrayList<DialogItem>>();

	/** Whether "@start" and "@exit" interstitials may show (config "inters" is "Y"). */
	public boolean interstitialShown = false;

	public static synchronized DialogManager getInstance() {
		if (instance == null) instance = new DialogManager();
		return instance;
	}

	/** Starts from no items and no display permission until a config arrives. */
	public void prepare() {
		itemsBySpot.clear();
		interstitialShown = false;
	}

	public void parseDisplaySettings(String settings) {
		interstitialShown = "Y".equals(settings);
	}

	public static int getShowCount(Context context, String dialogId) {
		// Returns -1 without a context, and 0 for a dialog never shown.
		if (context == null) return -1;
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("count_" + dialogId, 0);
	}

	public static void setShowCount(Context context, String dialogId, int count) {
		// commit writes synchronously, so the count is stored when this returns.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("count_" + dialogId, count).commit();
	}

	public DialogItem getItem(String dialogId) {
		for (ArrayList<DialogItem> items : itemsBySpot.values()) {
			for (DialogItem item : items) {
				// The first match across spots wins. Spot order in a Hashtable is not defined.
				if (item.id.equals(dialogId)) return item;
			}
		}
		return null;
	}

	/** Keeps the fetched campaign text for the key and loads its items; false when it is not valid. */
	public boolean saveDialogItems(Context context, String adlibKey, String campaignJson) {
		// Parsed before it is saved, so invalid text never replaces the stored campaign.
		if (!parse(campaignJson)) return false;
		AdPlatform.getInstance().savePrefString(context, "dialog_items", adlibKey, campaignJson);
		return true;
	}

	/** Rebuilds the items from the campaign saved for the key. */
	public void loadDialogItems(Context context, String adlibKey, boolean refresh) {
		// With nothing saved the text is "", which fails to parse; the failure is logged and the
		// current items stay.
		parse(AdPlatform.getInstance().getPrefString(context, "dialog_items", adlibKey));
	}

	/** The campaign: {"items":[{"id","spot","target","maxCount","rate","img","url"}]}. */
	private boolean parse(String campaignJson) {
		try {
			JSONArray items = new JSONObject(campaignJson).getJSONArray("items");
			Map<String, ArrayList<DialogItem>> bySpot = new Hashtable<String, ArrayList<DialogItem>>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				DialogItem item = new DialogItem();
				item.id = o.getString("id");
				item.spot = o.getString("spot");
				// A missing target means anyone. A missing maxCount or rate throws and rejects the
				// whole campaign.
				item.target = o.optString("target", "x");
				item.maxCount = o.getInt("maxCount");
				item.rate = o.getInt("rate");
				// Absent "img" or "url" leave null, and the dialog screen then skips the image.
				item.imageUrl = o.optString("img", null);
				item.landingUrl = o.optString("url", null);
				// Items keep their campaign order within a spot.
				if (!bySpot.containsKey(item.spot)) bySpot.put(item.spot, new ArrayList<DialogItem>());
				bySpot.get(item.spot).add(item);
			}
			itemsBySpot = bySpot;
			return true;
		} catch (Exception e) {
			LogUtil.getInstance().logException(DialogManager.class, e);
			return false;
		}
	}
}
