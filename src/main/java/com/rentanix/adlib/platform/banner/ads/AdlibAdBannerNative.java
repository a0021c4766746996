/*
 * Shows one native banner ad as a layout that the image callback and the timeout task in this
 * package drive. When the ad image lands in the view held by imageViewRef, showAd clears the
 * banner's other children, reports success and sends the impression. Every failure path goes
 * through dismiss, which releases resources and asks the banner for its next ad. For video ads a
 * SurfaceView overlay triggers surfaceCreated, which builds a looping, muted MediaPlayer from the
 * cached file. The handler, imageViewRef and mediaPlayer are shared state that release clears, and
 * release also runs when the view is detached.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.AdlibVideoPlayer;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.rentanix.adlib.auil.core.listener.ImageLoadingListener;
import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.nativead.aditem.AdItem;
import com.rentanix.adlib.nativead.aditem.VideoAdItem;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

/**
 * Generate a native ad Banner.
 *
 */
public class AdlibAdBannerNative extends FrameLayout implements SurfaceHolder.Callback {
    /** mediaReady - setting for media play */
    public boolean mediaReady = false;
    /** mediaFilePath - key used to look up the cached media file */
    public String mediaFilePath = null;
    /** adType - 1 for AdLib video */
    public int adType = 0;
    /** context */
    public Context context = null;
    /** adItem */
    public AdItem adItem = null;
    /** handler for pending callbacks */
    public Handler handler = null;
    /** weak reference for ImageView */
    public WeakReference<ImageView> imageViewRef;
    /**
     * At most one player is held at a time: prepareMediaPlayer and surfaceCreated each release the
     * previous player through NativeAdManager before creating and registering a new one.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Created lazily by ImageLoadCallback, and only for video ads with ready media; destroyed in
     * release.
     */
    SurfaceView surfaceView = null;
    private AdlibAdBanner banner;
    private String mediaKey;
    /**
     * Set by the banner once the ad's own background colour is applied; the tiled background is
     * then not painted.
     */
    public boolean hasBackground = false;

    /**
     * constructor
     *
     * @param banner banner
     * @param context context
     * @param mediaKey media key
     */
    @SuppressWarnings("deprecation")
    public AdlibAdBannerNative(AdlibAdBanner banner, Context context, String mediaKey) {
        super(context);
        this.context = context;
        this.banner = banner;
        this.mediaKey = mediaKey;
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The video path needs both flags, and it casts adItem to VideoAdItem; any
                // exception here, such as a failed cast or no matching activity, is swallowed and
                // the click does nothing.
                if((mediaReady && adType == 1)){
                    try {
                        Intent videoIntent = new Intent(AdlibAdBannerNative.this.context, AdlibVideoPlayer.class);
                        Bundle extras = new Bundle();
                        extras.putString("play_url", ((VideoAdItem)adItem).videoUrl);
                        extras.putString("clk_url", ((VideoAdItem)adItem).clickUrl);
                        extras.putString("v_report_url", ((VideoAdItem)adItem).timeReportUrl);
                        extras.putString("mediaKey", mediaKey);
                        extras.putString("btnText", ((VideoAdItem)adItem).buttonText);
                        // These extras keys are what the video player activity receives; the show
                        // report below is sent only if startActivity returned without throwing.
                        extras.putInt("inventory", 1);
                        videoIntent.putExtras(extras);
                        AdlibAdBannerNative.this.context.startActivity(videoIntent);
                        if(((VideoAdItem)adItem).showReportUrl != null)
                            new HttpRequestTask().execute(((VideoAdItem)adItem).showReportUrl, null, HttpRequestTask.RequestMethod.GET);
                    } catch (Exception e) {}
                } else {
                    try {
                        // If the landing URL cannot be opened the click returns early, so the
                        // banner is not told about an ad event that did not happen.
                        if(!AdPlatform.getInstance().openLandingUrl(AdlibAdBannerNative.this.context, adItem.clickUrl, mediaKey, 1, 1, 2)) 
                            return;
                        // The ad event is reported before the manager is marked ready.
                        banner.notifyAdEvent();
                        banner.notifyManagerReady();
                    } catch (Exception e) {}	        	
                }
            }
        });
        // This ImageView is only a target for the loader and is never added as a child; the bitmap
        // reaches the screen through the listener, which paints this layout's own background.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ImageView backgroundImage = new ImageView(this.context);
        backgroundImage.setLayoutParams(lp);
		// Tiled background image; the listener paints it only while hasBackground is false.
		AdPlatform.getInstance().loadImageWithListener("assets://adlib/adlib_banner_bg.png", backgroundImage, new ImageLoadingListener() {
            		@Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			        // hasBackground is read only when loading completes, so it must be set before
			        // then for the tiled image to be skipped.
			        if (!hasBackground) {
			        		BitmapDrawable bg = new BitmapDrawable(getResources(), loadedImage);
			        		// Repeating on both axes lets a small asset fill the banner at any
			        		// size.
			        		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			        		// setBackground exists only from API 16, so older devices use the
			        		// deprecated setter, which is why the constructor suppresses
			        		// deprecation warnings.
			        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			        			setBackgroundDrawable(bg);
			        		} else {
			        			setBackground(bg);
			        		}
			        }
			    }
			    
            		// On failure or cancellation the layout simply keeps its default background.
            		@Override
            		public void onLoadingFailed(String imageUri, FailReason failReason) {
            		}
			    
            		@Override
            		public void onLoadingCancelled(String imageUri) {
            		}
        });
    }

    /**
     * Returns true only when mediaFilePath is set, the cache has a file for it and setDataSource
     * succeeds. It does not prepare the player or attach a display; ImageLoadCallback uses it to
     * check that the media can be played before showing the ad, and surfaceCreated later replaces
     * this player.
     */
    final boolean prepareMediaPlayer() {
        if(mediaFilePath != null && NativeAdManager.getInstance().getCachedFilePath(mediaFilePath) != null) {
            try {		
                NativeAdManager.getInstance().releaseMediaPlayer(mediaPlayer);
                mediaPlayer = new MediaPlayer();
                NativeAdManager.getInstance().addMediaPlayer(mediaPlayer);
                FileInputStream fis = null;
                try {
                    // The cache path is looked up again here, and only the file descriptor is
                    // passed to the player; Android lets the caller close the descriptor as soon
                    // as setDataSource returns.
                    fis = new FileInputStream(NativeAdManager.getInstance().getCachedFilePath(mediaFilePath));	    		    		
                    mediaPlayer.setDataSource(fis.getFD());
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    return true;
                } catch (Exception e) {
                    LogUtil.getInstance().logException(this.getClass(), e);
                    return false;
                } finally {
                    // The stream is closed on every exit, including the successful return, and
                    // errors from close are ignored.
                    try {fis.close();} catch (Exception e) {}          		
                }
            } catch (Exception e) {
                LogUtil.getInstance().logException(this.getClass(), e);
                return false;
            }	    		
        }
        // False means there is no path or no cached file, and the caller dismisses the ad.
        return false;
    }

    /**
     * process when ad loaded failed
     */
    public final void dismiss() {
        // Resources are freed before the banner moves on to the next ad.
        this.release();
        banner.tryNextAd();
    }

    /**
     * Shows the loaded ad, or dismisses it when it cannot be shown.
     */
    final void showAd() {
        if(this.handler != null) {
            // Anything posted earlier on the handler is dropped so it cannot act on an ad that is
            // now being shown or dismissed.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        // A missing or already cleared image view means there is nothing to show.
        if((this.imageViewRef == null || this.imageViewRef.get() == null)) {
            this.dismiss();
        } else {
            // The ad is made visible and reported only when removeChildrenExcept returns true;
            // otherwise it is dismissed.
            if(AdPlatform.getInstance().removeChildrenExcept(this, banner)) {
                this.imageViewRef.get().setVisibility(View.VISIBLE);
                this.setVisibility(View.VISIBLE);
                // The refresh interval from the ad config is passed with the success, before the
                // entry animation starts.
                banner.onAdSuccess(AdPlatform.getInstance().adConfig.getBannerRefreshSeconds());
                banner.startAnimation(this);
                // The impression is sent only after display, and only when both the item and its
                // impression URL are non-null.
                if(this.adItem != null && (this.adItem.impressionUrl != null)) {
                    HttpRequestTask imptask = new HttpRequestTask();
                    imptask.execute(this.adItem.impressionUrl, null, HttpRequestTask.RequestMethod.GET); 
                }
            } else {
                this.dismiss();
            }
        }
    }

    private void release() {
        if(this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }		
        // Order: pending callbacks, then the media player, then the surface, then the image view,
        // and finally every child view.
        NativeAdManager.getInstance().releaseMediaPlayer(mediaPlayer);		
        AdPlatform.getInstance().destroyView(surfaceView);
        try {	    
            if(this.imageViewRef != null && this.imageViewRef.get() != null) {
                // The image load is cancelled before the view is destroyed, so the loader stops
                // delivering into it.
                AdPlatform.getInstance().cancelImage(this.imageViewRef.get());
                AdPlatform.getInstance().destroyView(this.imageViewRef.get());
            }
        } catch(Exception e){}
        if(this.imageViewRef != null) {
            this.imageViewRef.clear();
            // The reference is cleared as well as nulled, so showAd and the timeout task later see
            // no image view.
            this.imageViewRef = null;
        }
        this.removeAllViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Resources are released before the superclass finishes detaching.
        this.release();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.getInstance().logDebug(this.getClass(), "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.getInstance().logDebug(this.getClass(), "surfaceCreated");
        try {
            NativeAdManager.getInstance().releaseMediaPlayer(mediaPlayer);
            mediaPlayer = new MediaPlayer();
            NativeAdManager.getInstance().addMediaPlayer(mediaPlayer);				
            mediaPlayer.setDisplay(holder);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(NativeAdManager.getInstance().getCachedFilePath(mediaFilePath));	    		    		
                mediaPlayer.setDataSource(fis.getFD());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } catch (Exception e) {
                LogUtil.getInstance().logException(this.getClass(), e);
            } finally {
                try {fis.close();} catch (Exception e) {}          		
            }
            mediaPlayer.setLooping(true);
            // Preparation is asynchronous; playback starts in the prepared listener below, not
            // here.
            mediaPlayer.prepareAsync();	            
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    LogUtil.getInstance().logDebug(this.getClass(), "MediaPlayer onPrepared");
                    // Autoplay is always muted.
                    setMute(true);
                    mediaPlayer.start(); 
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.getInstance().logError(this.getClass(), "MediaPlayer onError - what:" + what + ", extra:" + extra);
                    // Returning false marks the error as unhandled, so the platform's default
                    // error handling applies.
                    return false;
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance().logException(this.getClass(), e);
        }		
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.getInstance().logDebug(this.getClass(), "surfaceDestroyed");
    }

    /**
     * Pause and start errors from a player that is unprepared or already released are ignored.
     */
    public void onPause() {
        try {
            if(mediaPlayer == null) return;
            mediaPlayer.pause();
        } catch(Exception e){}
    }

    public void onResume() {
        try {
            if(mediaPlayer == null) return;
            mediaPlayer.start();
        } catch(Exception e){}
    }

    /**
     * Mutes the media player, or sets it to full volume when not muted.
     */
    private void setMute(boolean mute) {
        if (mediaPlayer != null) {
            // Math.log(1 − 0) is 0, so volume is 0 and the unmuted branch sets 1 − 0 = 1.0, full
            // volume on both channels.
            float volume = (float) (Math.log( (1-0 )) / Math.log(100));
            if (mute) {
                mediaPlayer.setVolume( 0 , 0 );
            } else {
                mediaPlayer.setVolume( (1 - volume) , (1 - volume) );	            	
            }
        }
    }
}
