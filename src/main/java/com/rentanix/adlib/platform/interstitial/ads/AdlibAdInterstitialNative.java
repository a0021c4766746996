/*
 * Shows a native interstitial ad, parsed from JSON, as either a cached video or a downloaded
 * image, sized to the view's width. Under the media it adds an icon, title and subtitle row, and
 * then a description box, as long as height remains. loadAd parses the item and builds the media
 * view. layoutContent then runs at once for video, or when the bitmap arrives for an image; showAd
 * runs it again, and hideAd tears down the handler, player and views. For video, the SurfaceHolder
 * callbacks create, start and release the MediaPlayer, and each player is registered with and
 * released through NativeAdManager. A click notifies the listener and then either starts a video
 * player activity or opens the landing URL.
 */
package com.rentanix.adlib.platform.interstitial.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentanix.adlib.AdlibInterstitialView;
import com.rentanix.adlib.AdlibVideoPlayer;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.nativead.aditem.AdItem;
import com.rentanix.adlib.nativead.aditem.ImageAdItem;
import com.rentanix.adlib.nativead.aditem.VideoAdItem;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * Registers itself as the callback of its own SurfaceView's holder so playback follows the
 * surface's life; layoutMode, widthPx, heightPx, context and adClickListener come from the parent
 * view class and are read throughout.
 */
@SuppressLint("NewApi")
public class AdlibAdInterstitialNative extends AdlibInterstitialView implements SurfaceHolder.Callback {

    /**
     * Root of the ad content, created once in the constructor; layoutContent clears and rebuilds
     * its children on every call.
     */
    private LinearLayout container = null;
    private ImageView imageView;
    /**
     * Set by loadAd from the parsed item's type and read later by layoutContent and the click
     * handler.
     */
    private boolean isVideo = false;
    /**
     * The video URL, used as the key for NativeAdManager's cached file lookup by both
     * prepareMediaPlayer and surfaceCreated.
     */
    private String mediaPath = null;
    /**
     * The item's play type; a value of 1 sends clicks to the full-screen video activity instead of
     * the landing page.
     */
    private int videoType = 0;
    private AdItem adItem = null;
    private JSONObject adJson = null;
    private Handler handler = null;
    /**
     * The current player; prepareMediaPlayer and surfaceCreated each replace it after releasing
     * the previous one, and surfaceDestroyed clears it.
     */
    private MediaPlayer mediaPlayer = null;
    private SurfaceView surfaceView = null;
    private String mediaKey = null;
    private ProgressBar progressBar = null;
    /**
     * Written by the image-loading callback and read by the delayed runnable, which only logs when
     * the image is late.
     */
    private boolean imageLoaded = false;

    public AdlibAdInterstitialNative(Context context, String mediaKey) {
        super(context);
        container = new LinearLayout(context);
        container.setBackgroundColor(Color.TRANSPARENT);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        addView(container);
        this.mediaKey = mediaKey;

        // The whole content area is clickable, so taps on the media, title or description all land
        // here.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {

                if (adClickListener != null) {
                    adClickListener.onClick(v);
                }

                // The VideoAdItem casts hold because isVideo is set true only when loadAd parsed a
                // VideoAdItem.
                if (isVideo && videoType == 1) {
                    try {
                        Intent i = new Intent(context,
                                AdlibVideoPlayer.class);
                        Bundle extras = new Bundle();
                        extras.putString("play_url",
                                ((VideoAdItem) adItem).playUrl);
                        extras.putString("clk_url",
                                ((VideoAdItem) adItem).clickUrl);
                        extras.putString("v_report_url",
                                ((VideoAdItem) adItem).timeReportUrl);
                        extras.putInt("force_time",
                                ((VideoAdItem) adItem).forceTime);
                        extras.putString("mediaKey", mediaKey);
                        extras.putString("btnText",
                                ((VideoAdItem) adItem).buttonText);
                        // Any exception from building or starting the intent is swallowed, and the
                        // early return then skips the landing page for this click.
                        extras.putInt("inventory", 2);
                        i.putExtras(extras);
                        context.startActivity(i);

                        // The show report is requested only after startActivity returned without
                        // throwing.
                        if (((VideoAdItem) adItem).showReportUrl != null) {
                            new HttpRequestTask().execute(
                                    ((VideoAdItem) adItem).showReportUrl, null,
                                    HttpRequestTask.RequestMethod.GET);
                        }

                    } catch (Exception e) {
                    }
                    return;
                } else {

                    // Only the fourth argument differs between the two calls: 2 for a video whose
                    // play type is not 1, and 1 for an image.
                    if (isVideo) {
                        AdPlatform.getInstance().openLandingUrl(context,
                                adItem.clickUrl, mediaKey, 2, 2,
                                2);
                    } else {
                        AdPlatform.getInstance().openLandingUrl(context,
                                adItem.clickUrl, mediaKey, 1, 2,
                                2);
                    }

                }

            }
        });
    }

    /**
     * Rebuilds the container: media first, then the title row and the description, each added only
     * if it fits in what is left of heightPx. Example: widthPx 720 and heightPx 1000 give a 405 px
     * video, leaving 595; a title measuring 150 leaves 445 for the description. Safe to call
     * repeatedly, because it starts by removing all children.
     */
    private void layoutContent() {

        FrameLayout.LayoutParams lp = null;
        if (layoutMode == 3) {
            lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
        } else {
            lp = new FrameLayout.LayoutParams(widthPx, heightPx);
        }
        lp.gravity = Gravity.CENTER;
        container.setLayoutParams(lp);
        // showAd can run before any ad has been parsed; then only the container size is set.
        if (adItem == null) {
            return;
        }
        if (adItem instanceof VideoAdItem) {
            // Video keeps a 16:9 box at full width, for example 720 * 9 / 16 = 405 px.
            int height = widthPx * 9 / 16;
            // The cast holds because loadAd already added the surface to the LinearLayout
            // container, and addView replaced its FrameLayout params with LinearLayout ones.
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) surfaceView.getLayoutParams();
            lp2.width = widthPx;
            lp2.height = height;
            surfaceView.setLayoutParams(lp2);
        } else if (adItem instanceof ImageAdItem) {
            // Keeps the image's aspect ratio at full width, for example 720 * 500 / 600 = 600 px
            // for a 600x500 item.
            int height = widthPx * adItem.height
                    / adItem.width;
            if (imageView != null) {
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                lp2.width = widthPx;
                lp2.height = height;
                imageView.setLayoutParams(lp2);
            }
        }

        // Clearing first keeps repeated calls (from showAd, a configuration change, or the image
        // callback) from stacking duplicate title and description frames.
        container.removeAllViews();
        if (adItem instanceof VideoAdItem) {
            container.addView(surfaceView);
        } else if (adItem instanceof ImageAdItem) {
            container.addView(imageView);
        }

        // The space left under the media is heightPx minus the media height set above.
        int availableHeight = 0;
        if (isVideo) {
            if (surfaceView != null) {
                LogUtil.getInstance().logDebug(
                        getClass(),
                        "video height:"
                                + surfaceView.getLayoutParams().height);
                availableHeight = heightPx
                        - surfaceView.getLayoutParams().height;
            }
        } else {
            if (imageView != null) {
                LogUtil.getInstance().logDebug(
                        getClass(),
                        "image height:"
                                + imageView.getLayoutParams().height);
                availableHeight = heightPx
                        - imageView.getLayoutParams().height;
            }
        }

        // When the media takes the full height or more, no text rows are shown.
        if (availableHeight <= 0) {
            return;
        }
        int padding = dpToPx(10);
        LinearLayout titleFrame = new LinearLayout(getContext());
        titleFrame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleFrame.setOrientation(LinearLayout.VERTICAL);
        titleFrame.setPadding(padding, padding, padding, dpToPx(10));

        RelativeLayout titleRow = new RelativeLayout(getContext());
        titleRow.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ImageView ivIcon = new ImageView(getContext());
        // The fixed id exists only so titleTexts can use the RIGHT_OF rule against the icon.
        ivIcon.setId(1);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx(40), dpToPx(40));
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ivIcon.setLayoutParams(layoutParams);
        titleRow.addView(ivIcon);

        // The icon loads asynchronously into the view; the row is measured before it arrives,
        // against the fixed 40dp icon size.
        AdPlatform.getInstance().loadImage(adItem.iconUrl, ivIcon);
        LinearLayout titleTexts = new LinearLayout(getContext());
        RelativeLayout.LayoutParams titleTextsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleTextsParams.addRule(RelativeLayout.RIGHT_OF, ivIcon.getId());
        titleTextsParams.leftMargin = dpToPx(10);
        titleTextsParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleTexts.setLayoutParams(titleTextsParams);
        titleTexts.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(getContext());
        titleView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setTextColor(-14540254);
        titleView.setText(adItem.title);
        titleView.setPaintFlags(titleView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        titleTexts.addView(titleView);

        TextView subtitleView = new TextView(getContext());
        subtitleView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        subtitleView.setTextColor(-7105645);
        subtitleView.setText(adItem.subtitle);
        titleTexts.addView(subtitleView);

        titleRow.addView(titleTexts);
        titleFrame.addView(titleRow);

        // With AT_MOST the measured height cannot exceed availableHeight, so the check below
        // treats a row that needs all of the space or more as not fitting.
        titleFrame.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx,
                        View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(availableHeight,
                        View.MeasureSpec.AT_MOST));

        LogUtil.getInstance().logDebug(getClass(),
                "titleFrame.getMeasuredHeight():" + titleFrame.getMeasuredHeight());
        LogUtil.getInstance().logDebug(getClass(),
                "availableHeight:" + availableHeight);

        // If the title row does not fit, neither it nor the description is added.
        if (titleFrame.getMeasuredHeight() >= availableHeight) {
            return;
        }
        // The description is measured against what remains after the title.
        availableHeight -= titleFrame.getMeasuredHeight();

        LinearLayout descriptionFrame = new LinearLayout(getContext());
        descriptionFrame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            descriptionFrame.setBackgroundDrawable(AdPlatform.getInstance().roundedBackground(context, 1));
        } else {
            descriptionFrame.setBackground(AdPlatform.getInstance().roundedBackground(context, 1));
        }
        descriptionFrame.setOrientation(LinearLayout.VERTICAL);
        descriptionFrame.setPadding(padding, padding, padding, dpToPx(16));

        TextView descriptionView = new TextView(getContext());
        descriptionView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        descriptionView.setTextColor(-14540254);
        descriptionView.setPadding(0, 0, 0, 0);
        descriptionView.setText(adItem.description);
        descriptionFrame.addView(descriptionView);

        descriptionFrame.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx,
                        View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(availableHeight,
                        View.MeasureSpec.AT_MOST));

        LogUtil.getInstance().logDebug(getClass(),
                "descriptionFrame.getMeasuredHeight():" + descriptionFrame.getMeasuredHeight());
        LogUtil.getInstance().logDebug(getClass(),
                "availableHeight:" + availableHeight);

        // The description does not fit, so only the title row is shown: appended under the media
        // in layout modes 0 and 1, and inserted at index 0, above the media, in other modes.
        if (descriptionFrame.getMeasuredHeight() >= availableHeight) {
            if (layoutMode == 0 || layoutMode == 1) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    titleFrame.setBackgroundDrawable(AdPlatform.getInstance().roundedBackground(context, 1));
                } else {
                    titleFrame.setBackground(AdPlatform.getInstance().roundedBackground(context, 1));
                }
                container.addView(titleFrame);
            } else {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    titleFrame.setBackgroundDrawable(AdPlatform.getInstance().roundedBackground(context, 0));
                } else {
                    titleFrame.setBackground(AdPlatform.getInstance().roundedBackground(context, 0));
                }
                container.addView(titleFrame, 0);
            }
        } else {
            // Both fit: in modes 0 and 1 the title gets a plain white background and sits between
            // the media and the description; in other modes the title goes above the media and the
            // description below it.
            if (layoutMode == 0 || layoutMode == 1) {
                titleFrame.setBackgroundColor(Color.WHITE);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    descriptionFrame.setBackgroundDrawable(AdPlatform.getInstance().roundedBackground(context, 1));
                } else {
                    descriptionFrame.setBackground(AdPlatform.getInstance().roundedBackground(context, 1));
                }
                container.addView(titleFrame);
            } else {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    titleFrame.setBackgroundDrawable(AdPlatform.getInstance().roundedBackground(context, 0));
                } else {
                    titleFrame.setBackground(AdPlatform.getInstance().roundedBackground(context, 0));
                }
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    descriptionFrame.setBackgroundDrawable(AdPlatform.getInstance().roundedBackground(context, 1));
                } else {
                    descriptionFrame.setBackground(AdPlatform.getInstance().roundedBackground(context, 1));
                }

                container.addView(titleFrame, 0);
            }
            container.addView(descriptionFrame);
        }
    }

    // Creates a new media player and sets the cached video file as its data source.
    private boolean prepareMediaPlayer() {
        // Returns true only when the URL maps to a cached file and the player accepted its
        // descriptor; the player is neither prepared nor given a display here, and surfaceCreated
        // replaces it once the surface exists.
        if (null != mediaPath && null != NativeAdManager.getInstance().getCachedFilePath(mediaPath)) {

            try {
                // Releasing the previous player keeps repeated loadAd calls from leaving players
                // registered with NativeAdManager.
                if (mediaPlayer != null) {
                    NativeAdManager.getInstance().releaseMediaPlayer(
                            mediaPlayer);
                }
                mediaPlayer = new MediaPlayer();
                NativeAdManager.getInstance().addMediaPlayer(mediaPlayer);

                FileInputStream fis = null;
                boolean mediaPlayerDataSet = false;
                try {
                    fis = new FileInputStream(NativeAdManager.getInstance()
                            .getCachedFilePath(mediaPath));
                    // MediaPlayer keeps its own reference to the descriptor, so the stream can be
                    // closed in the finally block once this call returns.
                    mediaPlayer.setDataSource(fis.getFD());
                    mediaPlayerDataSet = true;
                } catch (Exception ex) {
                    LogUtil.getInstance().logException(getClass(), ex);
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Exception ex) {
                    }
                }
                // A failed open or setDataSource still leaves the new player registered and stored
                // in mediaPlayer.
                return mediaPlayerDataSet;

            } catch (Exception e) {
                LogUtil.getInstance().logException(getClass(), e);
                return false;
            }
        }
        return false;

    }

    @Override
    protected void onAttachedToWindow() {
        try {
            // The impression is requested each time the view is attached, and any failure is
            // ignored.
            if (adItem != null && adItem.impressionUrl != null) {
                new HttpRequestTask().execute(adItem.impressionUrl, null,
                        HttpRequestTask.RequestMethod.GET);
            }
        } catch (Exception e) {
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching tears down the player, views and pending callbacks through hideAd.
        hideAd();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // A configuration change such as rotation reruns showAd, so the content is laid out again.
        showAd();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        LogUtil.getInstance().logDebug(getClass(), "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // A spinner is added over the ad while the video prepares; onPrepared, onError and
        // surfaceDestroyed hide it.
        progressBar = new ProgressBar(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lp);
        progressBar.setVisibility(View.VISIBLE);
        addView(progressBar);

        LogUtil.getInstance().logDebug(getClass(), "surfaceCreated");
        try {
            // The probe player from prepareMediaPlayer is released and a fresh one is bound to this
            // surface's holder.
            NativeAdManager.getInstance().releaseMediaPlayer(mediaPlayer);
            mediaPlayer = new MediaPlayer();
            NativeAdManager.getInstance().addMediaPlayer(mediaPlayer);

            // The display is bound before the data source is set and before preparing, so frames
            // render onto this surface.
            mediaPlayer.setDisplay(holder);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(NativeAdManager.getInstance()
                        .getCachedFilePath(mediaPath));
                mediaPlayer.setDataSource(fis.getFD());
            } catch (Exception ex) {
                LogUtil.getInstance().logException(getClass(), ex);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception ex) {
                }
            }

            // Playback loops; prepareAsync returns at once, and onPrepared later starts the
            // player.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    LogUtil.getInstance().logDebug(getClass(),
                            "MediaPlayer onPrepared");
                    // The video always starts muted.
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(0, 0);
                    }
                    mediaPlayer.start();
                    progressBar.setVisibility(View.GONE);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.getInstance().logError(getClass(),
                            "MediaPlayer onError - what:" + what + ", extra:" + extra);
                    progressBar.setVisibility(View.GONE);
                    // Returning false marks the error as not handled by this listener.
                    return false;
                }
            });
        } catch (Exception e) {
            // Any failure while setting up the player hides the spinner, so it does not stay on
            // screen.
            progressBar.setVisibility(View.GONE);
            LogUtil.getInstance().logException(getClass(), e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.getInstance().logDebug(getClass(), "surfaceDestroyed");
        // progressBar is non-null here because surfaceCreated ran first for this surface.
        progressBar.setVisibility(View.GONE);
        // The player is let go with its surface; surfaceCreated makes a new one when it returns.
        NativeAdManager.getInstance().releaseMediaPlayer(mediaPlayer);
        mediaPlayer = null;
    }

    @Override
    public final boolean loadAd(Object ad) {
        try {
            adJson = (JSONObject) ad;

            adItem = NativeAdManager.getInstance().parseAdItem(adJson);

            // The container is sized here as well, because for images layoutContent does not run
            // until the bitmap has loaded.
            FrameLayout.LayoutParams lp = null;
            if (this.layoutMode == 3) {
                lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
            } else {
                lp = new FrameLayout.LayoutParams(widthPx, heightPx);
            }
            lp.gravity = Gravity.CENTER;
            container.setLayoutParams(lp);

            if (adItem instanceof VideoAdItem) {
                isVideo = true;
                mediaPath = ((VideoAdItem) adItem).videoUrl;
                videoType = ((VideoAdItem) adItem).playType;
                // A video is accepted only when its file is already cached and readable; otherwise
                // the view is torn down and loading fails.
                boolean updated = prepareMediaPlayer();

                if (updated) {
                    int height = widthPx * 9 / 16;
                    FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                            widthPx, height);
                    lp2.gravity = Gravity.CENTER;
                    // The surface is created only once. A later loadAd reuses it, and its layout
                    // is recomputed in layoutContent.
                    if (surfaceView == null) {
                        surfaceView = new SurfaceView(context);
                        surfaceView.getHolder().addCallback(this);
                        surfaceView.getHolder().setFormat(
                                PixelFormat.TRANSLUCENT);
                        // The surface is drawn above the window with a translucent pixel format.
                        surfaceView.setZOrderOnTop(true);
                        surfaceView.setLayoutParams(lp2);
                        container.addView(surfaceView);
                    }
                    layoutContent();
                    return true;
                } else {
                    hideAd();
                    return false;
                }

            } else if (adItem instanceof ImageAdItem) {
                isVideo = false;
                imageView = new AdImageView(getContext());
                imageView.setBackgroundColor(Color.TRANSPARENT);
                // An item width of 0 throws ArithmeticException here, which the outer catch turns
                // into a false return.
                int height = widthPx * adItem.height
                        / adItem.width;
                imageView.setLayoutParams(new FrameLayout.LayoutParams(widthPx, height));
            } else {
                return false;
            }

            // Reset for each load so the delayed check reflects only this image.
            imageLoaded = false;
            if (imageView != null) {
                container.addView(imageView);

                // The two-second delay only logs a slow load; hideAd removes it if the view goes
                // away first.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!imageLoaded) {
                            LogUtil.getInstance().logDebug(getClass(),
                                    "Imageview loading time is delayed.");
                        }
                    }
                }, 2000);
                AdPlatform.getInstance().loadImageWithListener(
                        ((ImageAdItem) adItem).imageUrl, imageView,
                        new com.rentanix.adlib.auil.core.listener.ImageLoadingListener() {

                            @Override
                            public final void onLoadingFailed(String imagUri, FailReason failReason) {
                                LogUtil.getInstance()
                                        .logDebug(
                                                getClass(),
                                                "onLoadingFailed - imagUri : "
                                                        + imagUri
                                                        + ", failReason : "
                                                        + failReason.getType());
                            }

                            @Override
                            public final void onLoadingComplete(String imagUri, View view,
                                    final Bitmap loadedImage) {
                                LogUtil.getInstance()
                                        .logDebug(
                                                getClass(),
                                                "onLoadingComplete - imagUri : "
                                                        + imagUri
                                                        + ", loadedImage : "
                                                        + loadedImage);
                                if (null == loadedImage) {
                                    return;
                                }

                                try {

                                    // Ignores callbacks for an image view that a later loadAd has
                                    // replaced or that hideAd has cleared.
                                    if (imageView == null
                                            || imageView != view) {
                                        return;
                                    }
                                    imageLoaded = true;

                                    // Once the bitmap is present, the title and description rows
                                    // can be measured and added below it.
                                    layoutContent();
                                } catch (Exception e) {
                                }

                            }

                            @Override
                            public final void onLoadingCancelled(String imagUri) {
                                LogUtil.getInstance()
                                        .logDebug(
                                                getClass(),
                                                "onLoadingCancelled - imagUri : "
                                                        + imagUri + "");
                            }

                        });

                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * In layout modes 0 and 1, clips the drawn image so its top two corners are rounded by 7dp and
     * its bottom corners stay square.
     */
    final class AdImageView extends ImageView {

        /* 必要なインスタンスを生成 */
        private RectF bounds = new RectF();
        private Path clipPath = new Path();

        public AdImageView(Context context) {
            super(context);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            if (layoutMode == 0 || layoutMode == 1) {
                final Drawable drawable = getDrawable();
                if (null == drawable)
                    return;

                // Drawable bounds are mapped through the image matrix and offset by padding, so
                // the clip follows the scaled image rather than the whole view.
                bounds.set(drawable.getBounds());
                Matrix m = getImageMatrix();
                m.mapRect(bounds);
                bounds.offset(getPaddingLeft(), getPaddingTop());

                clipPath.reset();
                final float cornerRadius = AdPlatform.getInstance().dpToPx(context, 7);
                // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the first four values round the top corners.
                final float[] radii = new float[]{cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, 0, 0, 0, 0,};
                clipPath.addRoundRect(bounds, radii, Path.Direction.CCW);
                canvas.clipPath(clipPath);
            }

            super.onDraw(canvas);
        }
    }

    @Override
    public final void showAd() {
        // refresh runs first, then the content is rebuilt from the current adItem.
        refresh();
        layoutContent();
    }

    @Override
    public final void hideAd() {

        try {
            if (handler != null) {
                // Drops the pending delayed log so it cannot run after teardown.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            if (mediaPlayer != null) {
                NativeAdManager.getInstance().releaseMediaPlayer(
                        mediaPlayer);
            }
            AdPlatform.getInstance().destroyView(surfaceView);
            AdPlatform.getInstance().destroyView(container);

            if (imageView != null) {
                // Cancels any pending image load; setting the field to null makes a late
                // completion callback return at its view check.
                AdPlatform.getInstance().cancelImage(imageView);
                AdPlatform.getInstance().destroyView((View) imageView);
                imageView = null;
            }
        } catch (Exception ex) {
        }
        // Kept outside the try block so the spinner is removed even when an earlier teardown step
        // throws.
        AdPlatform.getInstance().destroyView(progressBar);
    }
}
