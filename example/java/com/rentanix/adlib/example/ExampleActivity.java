/*
 * A host screen that pins a full-width banner container to the bottom of a FrameLayout, turns the
 * SDK's version and ad callbacks into text lines, then sets the key and binds the container. Each
 * line is added to the public events list and printed, and RunExample polls that list to tell when
 * a banner has been shown.
 */
package com.rentanix.adlib.example;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibActivity;
import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.AdlibManagerCore;

import java.util.ArrayList;
import java.util.List;

/**
 * A host app's screen using the SDK: the base activity forwards its lifecycle, the key starts the
 * config fetch, and a banner container sits at the bottom.
 */
public class ExampleActivity extends AdlibActivity {

	/**
	 * RunExample also reads the saved preferences under this key, so the two must match.
	 */
	public static final String KEY = "EXAMPLE-KEY";

	/** What the SDK told this host, in order. */
	public final List<String> events = new ArrayList<String>();
	public AdlibAdViewContainer container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		container = new AdlibAdViewContainer(this);
		root.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);

		// The listener and handler are registered before setAdlibKey and bindAdsContainer.
		// Callbacks that follow the key's config fetch then find them in place.
		setVersionCheckingListner(new AdlibManager.AdlibVersionCheckingListener() {
			@Override
			public void gotCurrentVersion(String currentVersion) {
				event("version " + currentVersion);
			}
		});
		setAdsHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only these four codes are recorded and any other what is ignored. msg.obj is
				// joined by string concatenation, so a null obj prints as "null".
				switch (msg.what) {
				case AdlibManagerCore.DID_SUCCEED: event("banner shown from " + msg.obj); break;
				case AdlibManagerCore.DID_CLICK: event("banner clicked on " + msg.obj); break;
				case AdlibManagerCore.DID_ERROR: event("banner error from " + msg.obj); break;
				case AdlibManagerCore.BANNER_FAILED: event("banner failed from " + msg.obj); break;
				default: break;
				}
			}
		});
		setAdlibKey(KEY);
		bindAdsContainer(container);
	}

	/**
	 * Each event is kept in arrival order and echoed with the "[example]" prefix, so the console
	 * shows the same sequence as the list.
	 */
	void event(String text) {
		events.add(text);
		System.out.println("[example] " + text);
	}
}
