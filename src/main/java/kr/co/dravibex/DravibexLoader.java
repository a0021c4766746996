/*
 * Loads icon, banner and virtual ads through its base class by registering itself as that class's
 * adListener and relaying every callback to relayTarget. The load methods set contentsType before
 * calling loadAd. pauseAd either pauses banners and icons or destroys the ad, and resumeAd reloads
 * paused banners and icons. For virtual ads with useVirtualAd set, a successful load, and some
 * failures, start a one-shot Timer. The Timer posts to timeoutHandler, which loads a VIRTUAL ad
 * again, so the cycle repeats until release or destroyAd cancels it.
 */
package kr.co.dravibex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.platform.AdPlatform;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the base class's listener and forwards the callbacks to relayTarget. For
 * virtual ads it can also reload periodically through a timer.
 */
public class DravibexLoader extends Dravibex implements DravibexAdListener {

    /***
     *  광고 리스너
     */
    private DravibexAdListener relayTarget;

    /***
     * 광고 일시정지 여부
     */
    private boolean adPaused = false;

    /***
     * 가상 광고 테스트 설정 표시 여부 (무조건 20초 후 진입)
     */
    protected boolean vrTestMode = false;

    /***
     * 가상 광고 사용 여부
     */
    protected boolean useVirtualAd = false;

    public DravibexLoader(Context context, DravibexAdListener adListener) {
        super(context);

        tryShowAd();

        relayTarget = adListener;
    }

    public DravibexLoader(Context context, DravibexAdListener adListener, FrameLayout adPlaceholder) {
        super(context, adPlaceholder);

        tryShowAd();

        relayTarget = adListener;
    }

    /**
     * Clears the inherited resumeOnCreate and adRequestFlag flags. Both constructors call it right
     * after the base constructor.
     */
    private void tryShowAd(){
        this.resumeOnCreate = false;
        this.adRequestFlag = false;
    }

    public void setAdListener(DravibexAdListener adListener) {
        relayTarget = adListener;
    }

    public boolean isVRTestMode() {
        return vrTestMode;
    }

    public void setVRTestMode(boolean vrTestMode) {
        this.vrTestMode = vrTestMode;
    }

    public void loadIconAd(String adlibKey, DravibexConstans.IconAlign align)
    {
        // Icons store the enum name as contentsType, for example "RIGHT", and a null align becomes
        // "LEFT".
        if(align != null) super.contentsType = align.name();
        else super.contentsType = DravibexConstans.IconAlign.LEFT.name();

        this.loadAd(adlibKey, DravibexConstans.DravibexType.ICON);
    }

    public void loadBannerAd(String adlibKey)
    {
        // Banners are always laid out at the bottom. There is no align parameter.
        super.contentsType = DravibexConstans.BannerAlign.BOTTOM.name();

        this.loadAd(adlibKey, DravibexConstans.DravibexType.BANNER);
    }

    public void loadVirtualAd(String adlibKey, DravibexConstans.VRAlign align){

        // Virtual ads store the two-letter code instead of the name, and a null align becomes
        // DEFAULT's "BR".
        if(align != null) super.contentsType = align.getValue();
        else super.contentsType = DravibexConstans.VRAlign.DEFAULT.getValue();

        this.loadAd(adlibKey, DravibexConstans.DravibexType.VIRTUAL);
    }

    /***
     * 가상 광고 전용
     * @param adlibKey			애드립 키
     * @param isUseVirtualAd	가상 광고로 활용 여부
     */
    public void loadVirtualAd(String adlibKey, DravibexConstans.VRAlign align, boolean isUseVirtualAd){

        // This must be set before loading, because onReceiveAd and onFailedToReceiveAd read it to
        // decide whether to reschedule.
        this.useVirtualAd = isUseVirtualAd;

        this.loadVirtualAd(adlibKey, align);
    }

    @Override
    public void loadAd(String adlibKey, DravibexConstans.DravibexType type) {

        // Reassigned on every load, including timer reloads, so the base class's callbacks always
        // pass through this class before reaching relayTarget.
        adListener = this;

        super.loadAd(adlibKey, type);
    }


    /***
     * 간편하게 resume 메서드와 통합
     */
    public void resumeAd() {

        super.onResume();

        // Only banners and icons with a non-empty key are reloaded. pauseAd destroys the other
        // types, so there is nothing to resume for them.
        if(adPaused){

            if(adlibKey != null
                    && !adlibKey.equals("")
                    && dravibexType != null
                    && (dravibexType == DravibexConstans.DravibexType.BANNER || dravibexType == DravibexConstans.DravibexType.ICON)
            ){
                loadAd(adlibKey, dravibexType);
            }
            adPaused = false;
        }
    }

    public void pauseAd() {

        super.onPause();

        adPaused = true;

        // A clicked ad, or any type other than banner or icon, is fully destroyed. That also drops
        // relayTarget and cancels the virtual timer. An unclicked banner or icon is only finished
        // with finishAd(false), so resumeAd can reload it.
        if(clicked || (dravibexType != DravibexConstans.DravibexType.BANNER && dravibexType != DravibexConstans.DravibexType.ICON)){

            destroyAd();

        }else{
            // 일시정지 처리
            finishAd(false);
        }
    }

    /***
     * 광고 자원 해제
     */
    public void destroyAd() {

        super.closeAd();

        // From here on callbacks are swallowed until setAdListener supplies a new target.
        relayTarget = null;

        cancelTimer();

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onReceiveAd() {

        // Starts the next virtual cycle. The configured interval is in minutes, because
        // scheduleTimeout multiplies it by 60 * 1000.
        if(useVirtualAd && this.dravibexType == DravibexConstans.DravibexType.VIRTUAL){
            scheduleTimeout(AdPlatform.getInstance().adConfig.getVirtualAdInterval());
        }

        if(relayTarget != null) relayTarget.onReceiveAd();
    }

    @Override
    public void onFailedToReceiveAd(AdError errorCode) {

        /***
         * 가상 광고 활용 중 PAK 없음 오류이면 진입 시간 재설정, 그 외에는 해제
         */
        if(useVirtualAd && this.dravibexType == DravibexConstans.DravibexType.VIRTUAL){
            // A missing PAK, no ad or a network error keeps the virtual cycle alive by
            // rescheduling. Any other failure releases the ad.
            if(errorCode.equals(AdError.DRAVIBEX_NO_PAK) || errorCode.equals(AdError.NO_AD) || errorCode.equals(AdError.NETWORK_ERROR)){
                scheduleTimeout(AdPlatform.getInstance().adConfig.getVirtualAdInterval());
            }else{
                release();
            }
        }else{
            // Failures of non-virtual ads, or with useVirtualAd off, always release.
            release();
        }

        // The rescheduling or release above happens before the app's listener hears of the
        // failure.
        if(relayTarget != null) relayTarget.onFailedToReceiveAd(errorCode);

    }

    @Override
    public void onReceivedInteraction(String type) {
        if(relayTarget != null) relayTarget.onReceivedInteraction(type);
    }

    @Override
    public void onChangeStatus(DravibexConstans.AdStatus status) {
        if(relayTarget != null) relayTarget.onChangeStatus(status);
    }

    @Override
    public void onReceiveEvent(DravibexConstans.AdEvent event) {
        if(relayTarget != null) relayTarget.onReceiveEvent(event);
    }


// ------- for Handler --------------------------------------------------------------

    private Handler timeoutHandler = new Handler(){
        // A Handler built with no Looper argument binds to the Looper of the thread that created
        // this object. The Timer thread only posts here, so the reload runs on that thread, not on
        // the Timer thread.
        @Override
        public void handleMessage(Message msg) {

            // A missing key or context means the loader has nothing to reload with, so the tick is
            // dropped.
            if(adlibKey == null || context == null) return;

            // Forces the type back to VIRTUAL so the reload matches the cycle, even if
            // dravibexType changed in between.
            dravibexType = DravibexConstans.DravibexType.VIRTUAL;
            loadAd(adlibKey, dravibexType);

        }
    };

// ----- for Timer -----------------------------------------------------------------

    protected Timer virtualAdTimer;
    protected TimerTask virtualAdTask;

    /**
     * Replaces any pending reload with a single new one, after the given number of minutes.
     */
    private void scheduleTimeout(int time){

        // cancelTimer also drops virtualAdTask, so a fresh TimerTask is always built below. A
        // cancelled TimerTask cannot be scheduled again.
        cancelTimer();

        // cancelTimer has just cleared the task, so this branch is taken on every call.
        if(virtualAdTask == null){
            virtualAdTask = new TimerTask() {
                @Override
                public void run() {
                    timeoutHandler.sendEmptyMessage(0);
                }
            };
        }
        // A new Timer is needed every time, because a cancelled Timer rejects further schedule
        // calls.
        virtualAdTimer = new Timer();

        // A non-positive interval falls back to 5 minutes. For example 0 gives 5 * 60 * 1000 =
        // 300000 ms, and 3 gives 180000 ms.
        if(time <= 0) time = 5;

        int runTime = time * 60 * 1000;

        if(vrTestMode){
            // Test mode ignores the interval and always fires after 20000 ms.
            runTime = 20 * 1000;
        }

        virtualAdTimer.schedule(virtualAdTask, runTime);

    }

    /**
     * Stops the pending reload. It is called both when rescheduling and when the ad is destroyed.
     */
    private void cancelTimer(){

        try {
            if(virtualAdTimer != null){
                virtualAdTimer.cancel();
                // purge drops the cancelled tasks from the Timer's queue. Nulling the field makes
                // scheduleTimeout build a new Timer.
                virtualAdTimer.purge();
                virtualAdTimer = null;
            }

            if(virtualAdTask != null){
                virtualAdTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
