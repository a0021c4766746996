package com.rentanix.adlib.dravibex;

import org.json.JSONObject;

/**
 *  AdListener Interface 콜백 데이터를 받기 위한 인터페이스
 *
 */

public interface AdListener {

    /**
     * onAdReceived : Ad Data Request Complete
     * @param data 서버에서 호출하고 받은 광고 데이터(Json)
     */
    public void onAdReceived(JSONObject data);

    /**
     * onAdFailed : Ad Data Request Failed
     * @param errorCode 광고 호출에 실패한 에러코드
     */
    public void onAdFailed(int errorCode);
}
