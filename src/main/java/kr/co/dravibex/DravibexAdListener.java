package kr.co.dravibex;

import com.rentanix.adlib.AdError;

/**
 * Callbacks for one ad. DravibexLoader both implements this interface and forwards each call to the
 * listener the app registers.
 */
public interface DravibexAdListener {
    void onReceiveAd();
    void onFailedToReceiveAd(AdError errorCode);
    void onReceivedInteraction(String type);
    void onChangeStatus(DravibexConstans.AdStatus status);
    void onReceiveEvent(DravibexConstans.AdEvent event);
}
