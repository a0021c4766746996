/*
 * The full-screen activity behind interstitials and campaign dialogs is driven entirely by its
 * intent extras. onCreate picks the notification handler, builds the content and finishes at once
 * when it cannot be built. Otherwise it adds a close button, starts the ad and reports the
 * impression, sends the showed message and arms an optional close timer. onDestroy cancels the
 * timer and releases the ad. It sends a closed message only when the showed one went out, so a
 * screen that finished early sends neither. The back key is swallowed until backAllowedAt passes.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.dlg.DialogItem;
import com.rentanix.adlib.dlg.DialogManager;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialNative;
import com.rentanix.adlib.report.ImpressionReporter;

import org.json.JSONObject;

import kr.co.dravibex.DravibexAdListener;
import kr.co.dravibex.DravibexConstans;

/**
 * The screen behind every interstitial (type "interstitial": adMode 11 native, 21 exchange, 31 3D
 * through AdlibDravibexAd)
 * and campaign dialog (type "dialog"). The handler registered in AdPlatform under "amc" (with
 * "_preload" for a preloaded ad) hears when it is shown and closed.
 */
public class AdlibDialogActivity extends Activity implements DravibexAdListener {

	/**
	 * This may be null when no "amc" extra was given or nothing is registered under it, and
	 * notifyHandler allows for that.
	 */
	private Handler handler;
	private boolean dialog;
	/**
	 * Set only after the content and close button are in place. onDestroy sends the closed message
	 * only when it is true.
	 */
	private boolean shown = false;
	private long backAllowedAt = 0L;
	private AdlibInterstitialView adView = null;
	private AdlibDravibexAd dravibexAd = null;
	/**
	 * Created during construction on the main thread, so its delayed finish runs there. onDestroy
	 * clears it.
	 */
	private final Handler closeTimer = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Bundle extras = getIntent().getExtras();
		// A missing extras bundle is treated as empty. With no type and adMode 0, adView returns
		// null and the screen finishes.
		if (extras == null) extras = new Bundle();
		String amc = extras.getString("amc");
		// For a preloaded ad the "_preload" key is used. With amc "M" and preload true, the lookup
		// is "M_preload", the same suffix clearManager removes.
		handler = AdPlatform.getInstance().getHandler(extras.getBoolean("preload") && amc != null ? amc + "_preload" : amc);
		dialog = "dialog".equals(extras.getString("type"));
		// backSec is added to uptimeMillis unscaled, so the back key is blocked for that many
		// milliseconds.
		backAllowedAt = SystemClock.uptimeMillis() + extras.getInt("backSec", 0);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		setContentView(root);

		// When content is null, finish runs before shown is set, so no showed or closed message is
		// sent.
		View content = dialog ? dialogView(extras.getString("did")) : adView(extras);
		if (content == null) {
			finish();
			return;
		}
		root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		ImageView close = new ImageView(this);
		int size = AdPlatform.getInstance().dpToPx(this, 36);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
		root.addView(close, lp);
		AdPlatform.getInstance().loadImage("assets://adlib/adlib_btn_close.png", close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		shown = true;
		if (!dialog) {
			if (adView != null) adView.showAd();
			// House ads are reported under "711" and others under "7", the two keys that
			// AdlibConfig maps to the banner class.
			ImpressionReporter.getInstance(this).reportImpression(extras.getString("mediaKey"),
					AdlibConfig.Type.INTERSTITIAL, extras.getBoolean("isHouse") ? "711" : "7");
		}
		notifyHandler(dialog ? AdlibManagerCore.POP_SHOWED : AdlibManagerCore.INTERSTITIAL_SHOWED);

		// expTime is used as a postDelayed delay, so it counts milliseconds, and 0 or less means
		// no automatic close.
		long expTime = extras.getLong("expTime", 0L);
		if (expTime > 0) {
			closeTimer.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, expTime);
		}
	}

	/**
	 * adMode 11 parses the data as a JSON object, 21 passes the raw string and 31 hands an empty
	 * frame to the 3D ad. Any parse or load exception yields null, which makes onCreate finish the
	 * screen.
	 */
	private View adView(Bundle extras) {
		String key = extras.getString("mediaKey");
		String data = extras.getString("data");
		try {
			switch (extras.getInt("adMode")) {
			case 11:
				adView = new AdlibAdInterstitialNative(this, key);
				adView.setLayoutMode(!extras.getBoolean("isFull"), false);
				return adView.loadAd(new JSONObject(data)) ? adView : null;
			case 21:
				adView = new AdlibAdInterstitialExchange(this, key);
				adView.setLayoutMode(!extras.getBoolean("isFull"), true);
				return adView.loadAd(data) ? adView : null;
			case 31:
				FrameLayout frame = new FrameLayout(this);
				dravibexAd = new AdlibDravibexAd(this, key, frame);
				dravibexAd.setAdListener(this);
				dravibexAd.showAd(new JSONObject(data));
				return frame;
			default:
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** The campaign item: its image, and a tap opens its landing page. */
	private View dialogView(String dialogId) {
		// getItem searches every spot, so only the id has to match.
		final DialogItem item = DialogManager.getInstance().getItem(dialogId);
		if (item == null) return null;
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (item.imageUrl != null) AdPlatform.getInstance().loadImage(item.imageUrl, image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the landing page opens, finish leads to onDestroy, which sends POP_CLOSED.
				AdPlatform.getInstance().openLandingUrl(AdlibDialogActivity.this, item.landingUrl, null, 1, 3, 2);
				finish();
			}
		});
		return image;
	}

	/** The 3D interstitial's events: it ends this screen when it is closed or fails. */
	@Override
	public void onReceiveAd() {
	}

	@Override
	public void onFailedToReceiveAd(AdError error) {
		finish();
	}

	@Override
	public void onReceivedInteraction(String interaction) {
	}

	@Override
	public void onChangeStatus(DravibexConstans.AdStatus status) {
	}

	@Override
	public void onReceiveEvent(DravibexConstans.AdEvent event) {
		if (event == DravibexConstans.AdEvent.CLOSED || event == DravibexConstans.AdEvent.CLEARED) finish();
	}

	private void notifyHandler(int what) {
		if (handler != null) handler.sendEmptyMessage(what);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key while the block lasts. After that the default
		// handling closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && SystemClock.uptimeMillis() < backAllowedAt) return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Pending timer posts are dropped, so a queued finish cannot run after destruction.
		closeTimer.removeCallbacksAndMessages(null);
		if (adView != null) adView.hideAd();
		if (dravibexAd != null) dravibexAd.destroyAd();
		if (shown) notifyHandler(dialog ? AdlibManagerCore.POP_CLOSED : AdlibManagerCore.INTERSTITIAL_CLOSED);
		super.onDestroy();
	}
}
