/*
 * Runs a Dravibex interstitial of the INTERSTITIAL_OLD type, either by fetching it with the stored
 * key or by showing an already fetched JSON reply. Both paths make the object its own engine
 * listener and set the menu state to CLOSE_EXCEPT before the engine starts. The resume, pause and
 * destroy wrappers call the engine's onResume, onPause and closeAd.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.widget.FrameLayout;

import kr.co.dravibex.Dravibex;
import kr.co.dravibex.DravibexAdListener;
import kr.co.dravibex.DravibexConstans;

import org.json.JSONObject;

/**
 * Dravibex interstitial that sets itself as the engine listener and relays every callback to the
 * listener given through setAdListener.
 */
public class AdlibDravibexAd extends Dravibex implements DravibexAdListener {

    private DravibexAdListener relayTarget;

    private String adKey;

    public AdlibDravibexAd(Context context, String adlibKey, FrameLayout parentView) {
        super(context, parentView);

        this.adKey = adlibKey;
    }

    @Override
    public void setAdListener(DravibexAdListener listener) {
        // Stores the caller's listener as the relay target instead of handing it to the engine, so
        // the engine keeps calling this object.
        this.relayTarget = listener;
    }

    public void loadAd() {
        adListener = this;
        setDravibexMenuState(DravibexConstans.MenuState.CLOSE_EXCEPT);
        super.loadAd(adKey, DravibexConstans.DravibexType.INTERSTITIAL_OLD);
    }

    /**
     * Shows a 3D interstitial that was already fetched ({pak_path, ad}), as AdlibDialogActivity
     * does for mode 31.
     */
    public void showAd(JSONObject data) {
        adListener = this;
        setDravibexMenuState(DravibexConstans.MenuState.CLOSE_EXCEPT);
        // Sets by hand the inherited key and type that loadAd passes to super.loadAd;
        // notifyReceived runs only when parseResponse returns "0".
        adlibKey = adKey;
        dravibexType = DravibexConstans.DravibexType.INTERSTITIAL_OLD;
        onLoaded();
        if (parseResponse(data).equals("0")) notifyReceived();
    }

    public void resumeAd() {
        super.onResume();
    }

    public void pauseAd() {
        super.onPause();
    }

    public void destroyAd() {
        super.closeAd();
    }

    @Override
    public void onReceiveAd() {
        if(relayTarget != null) relayTarget.onReceiveAd();
    }

    @Override
    public void onFailedToReceiveAd(AdError error) {
        if(relayTarget != null) relayTarget.onFailedToReceiveAd(error);
        // The relay target hears the failure first, and release() runs after it.
        release();
    }

    @Override
    public void onReceivedInteraction(String interaction) {
        if(relayTarget != null) relayTarget.onReceivedInteraction(interaction);
    }

    @Override
    public void onChangeStatus(DravibexConstans.AdStatus status) {
        if(relayTarget != null) relayTarget.onChangeStatus(status);
    }

    @Override
    public void onReceiveEvent(DravibexConstans.AdEvent event) {
        if(relayTarget != null) relayTarget.onReceiveEvent(event);
    }
}
