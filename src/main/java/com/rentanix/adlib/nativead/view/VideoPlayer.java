/*
 * Plays a cached ad video, looped and muted, on a TextureView that fills the view, with a tappable
 * sound icon in the top-left corner. setData stops the current player and stores the cached file
 * path. When the texture surface becomes available, a thumbnail of the file is shown as background
 * and startPlayback builds a new MediaPlayer registered with NativeAdManager. The surfaceReady and
 * playing flags gate startPlayback, and surface destruction stops and releases the player. Once
 * playback starts, a GET is sent to the report URL unless NativeAdManager already records it.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;

public class VideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {

    private TextureView textureView = null;
    private SurfaceTexture surfaceTexture;

    private ImageView soundIcon;

    private MediaPlayer mediaPlayer;
    private Context context;
    private String title = null;
    private String videoPath = null;
    private String reportUrl = null;
    /**
     * Mirrors the last setMuted call; the sound area's tap handler flips it.
     */
    private boolean muted = false;
    /**
     * True between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; startPlayback needs
     * it.
     */
    private boolean surfaceReady = false;
    /**
     * Set only once the player is prepared and started; cleared by stop, by errors and by a new
     * surface.
     */
    private boolean playing = false;

    public VideoPlayer(Context context) {
        super(context);
        this.context = context;
        textureView = new TextureView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        textureView.setLayoutParams(params);
        addView(textureView);

        textureView.setSurfaceTextureListener(this);
        setBackgroundColor(Color.TRANSPARENT);

        if (soundIcon == null) {
            LinearLayout linear = new LinearLayout(context);
            // dpToPx example: on a 320 dpi screen, 50 dp becomes 50 * 320 / 160 = 100 px, and the
            // 25 dp icon becomes 50 px.
            int linearSize = (int) dpToPx(50, context);
            FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(linearSize, linearSize);
            linear.setLayoutParams(linearParams);


            int iconSize = (int) dpToPx(25, context);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            soundIcon = new ImageView(context);
            soundIcon.setLayoutParams(iconParams);
            linear.addView(soundIcon);
            addView(linear);

            AdPlatform.getInstance().loadImage("assets://adlib/native_sound_off.png", soundIcon);
            // The whole 50 dp area, not just the icon, toggles the sound.
            linear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (muted) {
                        setMuted(false);
                    } else {
                        setMuted(true);
                    }
                }
            });
        }
    }

    /**
     * Each new surface resets playing so startPlayback goes ahead. It shows a thumbnail of the
     * file as background until frames arrive, then starts playback.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        surfaceTexture = surface;
        surfaceReady = true;
        playing = false;

        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);

        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < 16)
            setBackgroundDrawable(bitmapDrawable);
        else
            setBackground(bitmapDrawable);

        startPlayback();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the view release the SurfaceTexture; a new one comes with the next
        // onSurfaceTextureAvailable.
        surfaceReady = false;
        // stop mutes the player and hands it to NativeAdManager for release.
        stop();

        if (android.os.Build.VERSION.SDK_INT < 16)
            setBackgroundDrawable(null);
        else
            setBackground(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * volume is log(1) / log(100) = 0, so unmuting sets both channels to 1 - 0 = 1.0, full volume.
     * Errors from setVolume are ignored, and the icon is updated even when there is no player.
     */
    public final void setMuted(Boolean muted) {
        this.muted = muted;
        try {
            if (mediaPlayer != null) {
                float volume = (float) (Math.log(1) / Math.log(100));
                if (muted) {
                    mediaPlayer.setVolume(0, 0);
                } else {
                    mediaPlayer.setVolume(1 - volume, 1 - volume);
                }
            }
        } catch (Exception e) {
        }
        if (soundIcon != null) {
            if (muted) {
                AdPlatform.getInstance().loadImage("assets://adlib/native_sound_off.png", soundIcon);
            } else {
                AdPlatform.getInstance().loadImage("assets://adlib/native_sound_on.png", soundIcon);
            }
        }
    }


    /**
     * The mediaPlayer field keeps pointing at the released player; startPlayback passes it to
     * releaseMediaPlayer again before replacing it.
     */
    public final void stop() {
        playing = false;
        setMuted(true);
        NativeAdManager.getInstance().releaseMediaPlayer(mediaPlayer);
    }

    /**
     * Needs a ready surface, and returns early while already playing.
     */
    public final void startPlayback() {
        if (!surfaceReady) {
            return;
        }
        if (playing) {
            return;
        }

        LogUtil.getInstance().logDebug(getClass(), "title : " + title);

        try {

            // Any previous player is released before a new one takes its place.
            NativeAdManager.getInstance().releaseMediaPlayer(mediaPlayer);

            mediaPlayer = new MediaPlayer();

            NativeAdManager.getInstance().addMediaPlayer(mediaPlayer);

            Surface mSurface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(mSurface);

            FileInputStream fd = null;

            // The stream is closed in every path once setDataSource returns; a failure to open it
            // or set the source is logged, and preparation still goes ahead.
            try {
                fd = new FileInputStream(videoPath);
                mediaPlayer.setDataSource(fd.getFD());
            } catch (Exception e) {
                LogUtil.getInstance().logException(getClass(), e);
            } finally {
                try {
                    if (fd != null)
                        fd.close();
                } catch (Exception e) {
                }
            }

            // Looping keeps the clip repeating, so playing stays true until stop or an error.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    LogUtil.getInstance().logDebug(getClass(), "MediaPlayer onPrepared");
                    // Playback always starts muted, whatever the muted flag was.
                    setMuted(true);
                    mediaPlayer.start();
                    playing = true;

                    // Same once-per-URL rule as the layout's request: only reply code 2 records
                    // reportUrl, and a recorded URL is not requested again.
                    if (reportUrl != null && !NativeAdManager.getInstance().hasResourcePath(reportUrl)) {
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == 2) {
                                    NativeAdManager.getInstance().putResourcePath(reportUrl, "ok");
                                }
                            }
                        };

                        HttpRequestTask task = new HttpRequestTask(handler);
                        task.execute(reportUrl, null, HttpRequestTask.RequestMethod.GET);

                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.getInstance().logError(getClass(), "MediaPlayer onError - what:" + what + ", extra:" + extra);
                    playing = false;
                    // Returning false reports the error as unhandled, after which MediaPlayer
                    // calls its completion listener if one is set.
                    return false;
                }
            });


        } catch (Exception e) {
            LogUtil.getInstance().logException(getClass(), e);
        }
    }

    /**
     * Replaces the content: stops the current player, looks up the cached local path for videoUrl
     * and clears the old thumbnail. Within this class, playback starts from
     * onSurfaceTextureAvailable, so setData does not start it.
     */
    public void setData(String videoUrl, String title, String reportUrl) {
        stop();
        this.title = title;
        this.reportUrl = reportUrl;
        this.videoPath = NativeAdManager.getInstance().getCachedFilePath(videoUrl);

        if (android.os.Build.VERSION.SDK_INT < 16)
            setBackgroundDrawable(null);
        else
            setBackground(null);
    }

    /**
     * Scales by densityDpi / 160, the default density.
     */
    private static float dpToPx(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
