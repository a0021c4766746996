/*
 * Icon-type Dravibex ad that relays engine callbacks to the listener given through setAdListener
 * and reloads itself after a pause. pauseAd marks the icon for reload, then closes it if the
 * inherited clicked flag is set or releases it otherwise. The next resumeAd consumes the mark and
 * calls loadAd again. A failed load is relayed and then released.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.widget.FrameLayout;

import kr.co.dravibex.Dravibex;
import kr.co.dravibex.DravibexAdListener;
import kr.co.dravibex.DravibexConstans;

/**
 * Icon ad on the Dravibex engine that reloads itself after a pause and resume cycle.
 */
public class AdlibIconAd extends Dravibex implements DravibexAdListener {

    /**
     * Set by pauseAd and cleared by the next resumeAd, so one pause causes at most one reload.
     */
    private boolean reloadOnResume = false;

    private DravibexAdListener relayTarget;

    private String adKey;
    /**
     * Sent to the engine by name as contentsType on every load, so LEFT becomes the string "LEFT".
     */
    private DravibexConstans.IconAlign align = DravibexConstans.IconAlign.LEFT;

    public AdlibIconAd(Context context, String adlibKey) {

        super(context);
        this.adKey = adlibKey;
    }

    public AdlibIconAd(Context context, String adlibKey, FrameLayout parentView) {

        super(context, parentView);
        this.adKey = adlibKey;
    }

    /**
     * Takes effect at the next loadAd, including the reload after a resume.
     */
    public void setAlign(DravibexConstans.IconAlign align) {

        this.align = align;
    }

    @Override
    public void setAdListener(DravibexAdListener listener) {

        // The engine listener itself stays this object; the caller only receives relayed calls.
        this.relayTarget = listener;
    }

    public void loadAd() {

        // This relay must be set before loading so callbacks reach relayTarget.
        adListener = this;

        contentsType = align.name();

        super.loadAd(adKey, DravibexConstans.DravibexType.ICON);
    }

    public void resumeAd() {
        super.onResume();

        // Reloads only after a pause, and only when this icon has a key; the flag is cleared even
        // if no reload happens.
        if(reloadOnResume) {
            if(adKey != null && !adKey.equals(""))
                loadAd();
            reloadOnResume = false;
        }
    }

    public void pauseAd() {
        super.onPause();

        reloadOnResume = true;
        if(clicked) {
            destroyAd();
        } else {
            release();
        }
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
