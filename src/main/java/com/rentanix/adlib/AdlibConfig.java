/*
 * A lazily created singleton holding the SDK's switches, storage paths and the platform table. The
 * table starts with the keys "7" and "711" on the banner class and "-1" on the base view class,
 * and bindPlatform adds or replaces entries. initialize must supply the context before the path
 * and dialog methods are used. updateDialogCampaign sends the key and campaign with the common
 * request parameters. On the main thread it stores the returned items and then records the
 * campaign.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.dlg.DialogManager;
import com.rentanix.adlib.dravibex.DravibexManager;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * SDK-wide settings: storage paths, the platform table that maps a server platform key to its
 * SubAdlibAdViewCore class, and the dialog campaign.
 */
public final class AdlibConfig {

	public static enum ContentType {
		ALL,
		VIDEO,
		IMAGE
	}

	public static enum Type {
		BANNER,
		INTERSTITIAL
	}

	private static AdlibConfig instance = null;

	public Context context = null;
	public boolean enabled = true;
	public boolean videoAdEnabled = true;
	public int targetValue = 0;
	public String dialogUrl = null;

	/**
	 * A Hashtable, so binding from one thread and looking up from another go through synchronized
	 * methods.
	 */
	private final Hashtable<String, String> platformClasses = new Hashtable<String, String>();

	public static synchronized AdlibConfig getInstance() {
		if (instance == null) instance = new AdlibConfig();
		return instance;
	}

	private AdlibConfig() {
		String banner = AdlibAdBanner.class.getName();
		platformClasses.put("7", banner);
		platformClasses.put("711", banner);
		platformClasses.put("-1", SubAdlibAdViewCore.class.getName());
	}

	/**
	 * getDataDirectory returns null until this runs. getCacheDirPath and updateDialogCampaign also
	 * depend on the context set here.
	 */
	public void initialize(Context context, boolean enabled) {
		this.context = context;
		this.enabled = enabled;
	}

	/** Makes the storage folders and purges old 3D resources, off the calling thread. */
	public void loadInBackground(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The cache folder is made on the "adlib-config" thread, so the caller does not
				// wait on disk work.
				new File(getCacheDirPath()).mkdirs();
				DravibexManager.getInstance().cleanOldResources(context);
			}
		}, "adlib-config").start();
	}

	public String getDataDirectory() {
		return context == null ? null : AdPlatform.getStoragePath(context);
	}

	public String getCacheDirPath() {
		return context.getCacheDir().getPath() + "/adlib";
	}

	/** Where the downloaded engine zip is kept; null while no engine URL is configured. */
	public String getEnginePath() {
		String url = AdPlatform.getInstance().adConfig.getEngineUrl();
		if (url == null || url.equals("") || context == null) return null;
		// The last path segment is kept with its leading slash. A URL ending in /a/engine.zip
		// therefore gives the 3D folder plus "/engines/engine.zip".
		return AdPlatform.getInstance().getDravibexDir(context) + "/engines" + url.substring(url.lastIndexOf("/"));
	}

	public String readFile(String path) throws Exception {
		InputStream in = new FileInputStream(path);
		try {
			// The buffer is sized from the file length at the time of the call. The loop reads
			// until it is full or the stream ends, and only the n bytes read are decoded as UTF-8.
			byte[] data = new byte[(int) new File(path).length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) break;
				n += r;
			}
			return new String(data, 0, n, "UTF-8");
		} finally {
			in.close();
		}
	}

	public void writeFile(String path, String content) throws Exception {
		// Missing parent folders are made first. An existing file is overwritten, not appended to.
		new File(path).getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	// ---------------------------------------------------------------- platforms

	/** Binds a platform key to the class name of its SubAdlibAdViewCore. */
	public void bindPlatform(String code, String className) {
		platformClasses.put(code, className);
	}

	/** The class name for the key, "" when none is bound. */
	public String getPlatformClass(String key) {
		// An unbound key yields "" rather than null, so callers can test isEmpty and
		// getPlatformName can take a substring safely.
		String name = platformClasses.get(key);
		return name == null ? "" : name;
	}

	public String getPlatformName(String key) {
		// "7" and "711" share the banner class but report "ADLIB". For other keys it is the simple
		// class name, for example "SampleNetworkView" for the example's binding, and an unbound
		// key gives "".
		if (key.equals("7") || key.equals("711")) return "ADLIB";
		String name = getPlatformClass(key);
		return name.substring(name.lastIndexOf(".") + 1);
	}

	// ---------------------------------------------------------------- dialogs

	public boolean canShowDialog(String dialogId) {
		return DialogManager.getInstance().getItem(dialogId) != null;
	}

	/** Fetches the campaign's items from dialogUrl, keeps them and saves the campaign. */
	public void updateDialogCampaign(final String adlibKey, final String campaign) {
		final Context context = this.context;
		// With no context or no dialog URL, the call returns without a request or a callback.
		if (context == null || dialogUrl == null) return;
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only code 2 carries a reply body, and every other code is dropped without a log.
				if (msg.what != 2) return;
				// The campaign name is saved only after the items parse and are stored, so the
				// saved campaign always matches the saved items.
				if (DialogManager.getInstance().saveDialogItems(context, adlibKey, (String) msg.obj)) {
					AdPlatform.getInstance().savePrefString(context, "campaign", adlibKey, campaign);
				} else {
					LogUtil.getInstance().logError(AdlibConfig.class, "campaign failed : " + msg.obj);
				}
			}
		};
		Uri.Builder params = AdPlatform.getInstance().buildCommonParams(context);
		params.appendQueryParameter("key", adlibKey);
		params.appendQueryParameter("campaign", campaign);
		new HttpRequestTask(handler).execute(dialogUrl, params, HttpRequestTask.RequestMethod.GET);
	}
}
