/*
 * Runs a full-screen video ad from intent extras, with a skip lock, a seek bar, tap-to-pause and
 * view reporting. onCreate reads the extras, builds the views and sets the video URI. Once the
 * video is prepared, onPrepared sizes the seek bar, starts the once-a-second progressUpdater and,
 * when a forced time is set, a countdown timer, then starts playback. progressUpdater counts
 * watched seconds into viewTime, which completion (complete=Y, sent once) and the back button
 * (complete=N) report. The shared canSkip flag gates both the back button and seek-bar touches,
 * and savedPosition carries the position between pausePlayback and playFrom.
 */
package com.rentanix.adlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi", "ClickableViewAccessibility", "DefaultLocale" })
public class AdlibVideoPlayer extends Activity {

	VideoView videoView;
	private ImageView playButton;
	TextView skipButton;
	
	TextView skipCountdown = null;
	// Set false only while the forced-time countdown runs in onPrepared; completion, media errors
	// and failures in playFrom or pausePlayback set it back to true.
	boolean canSkip = true;
	// Position in ms saved by pausePlayback and resumed by a tap; onPrepared and onResume reset it
	// to 0.
	int savedPosition = 0;
	private TimerTask countdownTask = null;
	private Timer countdownTimer = null;
	
	// Seconds before skipping unlocks; 0 (also the result when the extra is missing) shows the
	// button at once and starts no countdown.
	int forceTime = 0;
	
	private String playUrl = null;
	private String viewReportUrl = null;
	private String clickUrl = null;
	protected boolean completed = false;
	private String mediaKey = null;
	// lastViewTime is the second read on the previous progressUpdater tick; viewTime counts ticks
	// where the position moved forward by one or two seconds and is sent as the runtime value.
	private long lastViewTime = 0;
	private long viewTime = 0;
	private int inventory = 0;
	
	@SuppressWarnings({ "deprecation" })
	private ShapeDrawable createRoundedDrawable(int color, int cornerRadius) {
		// One px radius fills all eight entries, an x and y radius for each of the four corners.
		int radius = dpToPx(cornerRadius);
		float[] outerRadii = new float[] {radius, radius, radius, radius, radius, radius, radius, radius };
		ShapeDrawable roundedDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
		roundedDrawable.getPaint().setColor(color);
		return roundedDrawable;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// get the source of the video from the intent
		Bundle b = getIntent().getExtras();
		playUrl = b.getString("play_url");
		clickUrl = b.getString("clk_url");
		viewReportUrl = b.getString("v_report_url");
		mediaKey = b.getString("mediaKey");
		try {
			// getInt gives 0 for a missing key; the catch also falls back to 0.
			forceTime = b.getInt("force_time");
		} catch (Exception e) {
			forceTime = 0;
		}
		inventory = b.getInt("inventory");
		String btnText = b.getString("btnText");
		
		// Release the first queued MediaPlayer instance
		NativeAdManager nam = NativeAdManager.getInstance();
		try {
			// Stops, releases and removes the first queued player in NativeAdManager; any
			// exception here is ignored so the ad still opens.
			if (nam.mediaPlayers != null) {
				MediaPlayer cmp = nam.mediaPlayers.element();
				if (cmp != null) {
					cmp.stop();
					cmp.release();
				}
				nam.mediaPlayers.remove();
			}
		} catch (Exception e) {
			// ignore
		}
		
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(Color.BLACK);
		setContentView(layout);
		
		videoView = new VideoView(this);
		RelativeLayout.LayoutParams videoLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		videoLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		videoView.setLayoutParams(videoLp);
		layout.addView(videoView);

		int skipMarginPx = dpToPx(10);
		skipButton = new TextView(this);
		RelativeLayout.LayoutParams skipButtonLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(28));
		skipButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		skipButtonLp.setMargins(0,skipMarginPx,skipMarginPx,0);
		skipButton.setLayoutParams(skipButtonLp);
		skipButton.setGravity(Gravity.CENTER);
		skipButton.setTextColor(0xFF3877B8);
		skipButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		
		// With a forced time the button starts hidden, and onPrepared keeps it hidden until the
		// countdown passes.
		if (forceTime > 0) {
			skipButton.setVisibility(View.GONE);
		} else {
			skipButton.setVisibility(View.VISIBLE);
		}
		skipButton.setText(btnText);
		
		// ColorStateList uses the first matching state set, so pressed or selected gives light
		// text and the empty set, listed last, is the default.
		int[] colors = new int[] {0xFFEFEFEF, 0xFFEFEFEF, 0xFF185593 };
		int[][] states = new int[][] {new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_selected }, new int[] {} };
		ColorStateList csl = new ColorStateList(states, colors);
		skipButton.setTextColor(csl);
		
		// Pressed and selected show a dark rounded fill; the default state is a layer of a 1 dp
		// stroke border plus a translucent fill whose 10 dp side padding insets the text.
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_pressed }, createRoundedDrawable(0xFF103357, 2));
		bg.addState(new int[] { android.R.attr.state_selected }, createRoundedDrawable(0xFF103357, 2));
		
		ShapeDrawable borderShape = createRoundedDrawable(0xFF185593, 5);
		borderShape.getPaint().setStyle(Paint.Style.STROKE);
		// Rounds 1 dp to whole px, for example density 2.75 gives (int) 3.25 = 3.
		borderShape.getPaint().setStrokeWidth((int) ((1 * getResources().getDisplayMetrics().density) + 0.5f));
		int padding = (int) ((1 * getResources().getDisplayMetrics().density) + 0.5f);
		borderShape.setPadding(padding,padding,padding,padding);
		
		ShapeDrawable fillShape = createRoundedDrawable(0x4C000000, 2);
		int textPadding = (int) ((10 * getResources().getDisplayMetrics().density) + 0.5f);
		fillShape.setPadding(textPadding,0,textPadding,0);
		
		Drawable[] layers = {borderShape, fillShape};
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		bg.addState(new int[] {}, layerDrawable);
		
		// setBackground exists only from JELLY_BEAN, so older releases use the deprecated setter.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			skipButton.setBackgroundDrawable(bg);
		} else {
			skipButton.setBackground(bg);
		}
		layout.addView(skipButton);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Tapping this button opens the landing URL through AdPlatform with the media key
				// and inventory; it does not close the player.
				AdPlatform.getInstance().openLandingUrl(AdlibVideoPlayer.this, clickUrl, mediaKey, 2, inventory, 2);
			}
		});
		
		// NoSkipSeekBar swallows touches while canSkip is false, so the bar cannot be dragged
		// during the forced time.
		progressBar = new NoSkipSeekBar(this);
		RelativeLayout.LayoutParams progressBarLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(12));
		progressBarLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progressBar.setLayoutParams(progressBarLp);
		
		PaintDrawable pBarDrawable = new PaintDrawable(Color.rgb(0x19, 0x44, 0x70));
		pBarDrawable.setIntrinsicHeight(10);
		pBarDrawable.setIntrinsicWidth(10);
		pBarDrawable.setDither(true);
		// ClipDrawable shows the bar from the left in proportion to the progress level.
		ClipDrawable leftProgress = new ClipDrawable(pBarDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		
		PaintDrawable bufferDrawable = new PaintDrawable(Color.parseColor("#99000000"));
		bufferDrawable.setIntrinsicHeight(10);
		ClipDrawable leftBufferProgress = new ClipDrawable(bufferDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		
		PaintDrawable uBarDrawable = new PaintDrawable(Color.parseColor("#99000000"));
		uBarDrawable.setIntrinsicHeight(10);
		// Replaces the background, progress and secondary layers of the default progress drawable
		// by their ids.
		LayerDrawable myProgress = (LayerDrawable) progressBar.getProgressDrawable();
		myProgress.setDrawableByLayerId(android.R.id.background, uBarDrawable);
		myProgress.setDrawableByLayerId(android.R.id.progress, leftProgress);
		myProgress.setDrawableByLayerId(android.R.id.secondaryProgress, leftBufferProgress);
		layout.addView(progressBar);
		
		timeText = new TextView(this);
		RelativeLayout.LayoutParams timeTextLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(12));
		timeTextLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		timeText.setLayoutParams(timeTextLp);
		layout.addView(timeText);
		timeText.setTextColor(Color.WHITE);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		timeText.setPadding(dpToPx(4), 0, 0, 0);
		timeText.setGravity(Gravity.CENTER_VERTICAL);
		
		float[] thumbRadii = new float[] {6, 6, 6, 6, 6, 6, 6, 6 };
		// Thumb is given a 0 px size, leaving only the bar visible.
		ShapeDrawable circle = new ShapeDrawable(new RoundRectShape(thumbRadii, null, null));
		circle.setIntrinsicHeight(dpToPx(0));
		circle.setIntrinsicWidth(dpToPx(0));
		circle.getPaint().setColor(Color.WHITE);
		progressBar.setThumb(circle);
		
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is in ms because max is the video duration; only user drags seek, not
				// setProgress calls from progressUpdater.
				if (fromUser)
					videoView.seekTo(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		skipCountdown = new TextView(this);
		skipCountdown.setTextColor(Color.GRAY);
		RelativeLayout.LayoutParams skipCountdownLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		skipCountdown.setLayoutParams(skipCountdownLp);
		layout.addView(skipCountdown);
		
		int dim = (int) dipToPixels(70, this);
		playButton = new ImageView(this);
		RelativeLayout.LayoutParams playButtonLp = new RelativeLayout.LayoutParams(dim, dim);
		playButtonLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		playButton.setLayoutParams(playButtonLp);
		playButton.setAlpha(0.8f);
		playButton.setVisibility(View.GONE);
		AdPlatform.getInstance().loadImage("assets://adlib/native_btn_play.png", playButton);
		layout.addView(playButton);
		
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Each touch-down toggles playback; resuming reposts progressUpdater because it
				// stops rescheduling itself once playback is not running.
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					if (videoView.isPlaying()) {
						pausePlayback();
					} else {
						playFrom(savedPosition);
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				return true;
			}
		});
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Max in ms lets setProgress(getCurrentPosition()) fill the bar proportionally.
				progressBar.setMax(videoView.getDuration());
				progressBar.postDelayed(progressUpdater, 1000);
				savedPosition = 0;
				
				if (forceTime > 0) {
					
					canSkip = false;
					skipCountdown.setVisibility(View.VISIBLE);
					skipButton.setVisibility(View.GONE);
					
					// The Timer fires on its own thread every second after a 1 s delay, so each
					// tick hands view work to the UI thread.
					countdownTask = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int sec = videoView.getCurrentPosition()/1000;
									// Strict comparison: with forceTime 5, sec 0 shows "Can skip
									// in 5s", sec 5 shows "0s", and sec 6 unlocks; the timer keeps
									// running until onPause cancels it.
									if (sec > forceTime) {
										canSkip = true;
										skipCountdown.setVisibility(View.GONE);
										skipButton.setVisibility(View.VISIBLE);
									} else {
										skipCountdown.setText("Can skip in "+(forceTime-sec)+"s");
									}
								}
							});
						}
					};
					countdownTimer = new Timer();
					countdownTimer.schedule(countdownTask, 1*1000, 1*1000);
					
				}
				playFrom(savedPosition);
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				
				// Only the first completion is reported; the loop below completes again and again.
				boolean firstCompletion = !completed;
				completed = true;
				// Completion unlocks skipping. When no playback second was counted, nothing is
				// reported.
				canSkip = true;
				// Returning here also skips the restart below, so a video with no counted seconds
				// stops after its first end.
				if (viewTime == 0) {
					return;
				}
				
				if (viewReportUrl != null && firstCompletion) {
					
					String sendUrl = viewReportUrl;
					// Appends with "?" or "&" depending on whether the URL already has a query;
					// runtime is viewTime in seconds, for example "&runtime=12&complete=Y".
					if (sendUrl.indexOf("?") < 0) {
						sendUrl += "?runtime="+viewTime+"&complete=Y";
					} else {
						sendUrl += "&runtime="+viewTime+"&complete=Y";
					}
					HttpRequestTask httpTask = new HttpRequestTask();
					httpTask.execute(sendUrl, null, HttpRequestTask.RequestMethod.GET);
				}
				// Restarts from 0 so the ad loops; later completions send no report because
				// firstCompletion is false.
				videoView.seekTo(0);
				videoView.start();
			}
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LogUtil.getInstance().logErrorMode(getClass(), "MediaPlayer what:"+what+", extra:"+extra);
				canSkip = true;
				// Returning false leaves the error to VideoView's default handling.
				return false;
			}
		});

		// set the video source
		try {
			videoView.setVideoURI(Uri.parse(playUrl));
		} catch (Exception e) {
			canSkip = true;
			LogUtil.getInstance().logException(getClass(), e);
		}

		videoView.requestFocus();
	}

	private static float dipToPixels(float dipValue, Context context) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // densityDpi / 160 is the scale factor; 70 dp at 480 dpi gives 210 px.
	    return dipValue * (metrics.densityDpi / 160f);
	}
	
	NoSkipSeekBar progressBar;
	TextView timeText;
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// With lastViewTime 4, a sec of 5 or 6 adds one to viewTime; an unchanged second
			// (paused) or a larger jump (seek) adds nothing.
			int sec = videoView.getCurrentPosition()/1000;
			LogUtil.getInstance().logDebugMode(getClass(), "lastViewTime:"+lastViewTime+", sec:"+sec);
			if (lastViewTime+1 == sec || lastViewTime+2 == sec) {
				viewTime++;
				LogUtil.getInstance().logDebugMode(getClass(), "viewTime:"+viewTime);
			}
			lastViewTime = sec;
			int m = sec/60;
			int s = sec-m*60;
			timeText.setText(String.format("%02d:%02d", m, s));
			if (progressBar != null) {
				progressBar.setProgress(videoView.getCurrentPosition());
			}
			// Reschedules only while playing, so a pause or completion ends the loop until a tap
			// or onPrepared posts it again.
			if (videoView.isPlaying()) {
				progressBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	final void playFrom(int savedPosition) {
		try {
			playButton.setVisibility(View.GONE);
			videoView.seekTo(savedPosition);
			videoView.start();
		} catch (Exception e) {
			canSkip = true;
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	final void pausePlayback() {
		try {
			playButton.setVisibility(View.VISIBLE);
			savedPosition = videoView.getCurrentPosition();
			videoView.pause();
		} catch (Exception e) {
			canSkip = true;
			LogUtil.getInstance().logException(getClass(), e);
		}
	}
	
	@Override
	protected void onResume() {
		savedPosition = 0;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Cancels the countdown, pauses, then finishes, so leaving the screen ends the ad rather
		// than resuming it later.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		if (videoView.isPlaying()) {
			pausePlayback();
		}
		super.onPause();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// While locked, back is ignored and nothing is reported.
		if (!canSkip) {
			return;
		}
		if (videoView.isPlaying()) {
			pausePlayback();
		}
		// Whenever back is allowed, the seconds counted so far are reported with complete=N before
		// the activity closes.
		if (viewReportUrl != null) {
			
			String sendUrl = viewReportUrl;
			if (sendUrl.indexOf("?") < 0) {
				sendUrl += "?runtime="+viewTime+"&complete=N";
			} else {
				sendUrl += "&runtime="+viewTime+"&complete=N";
			}
			HttpRequestTask httpTask = new HttpRequestTask();
			httpTask.execute(sendUrl, null, HttpRequestTask.RequestMethod.GET);
		}
		super.onBackPressed();
	}

	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Adds 0.5 before truncating to round to the nearest px: 10 dp at density 1.5 gives 15.
		int px = (int) (dp * (displayMetrics.density) + 0.5f);
		return px;
	}
	
	public class NoSkipSeekBar extends SeekBar{

	    public NoSkipSeekBar(Context context) {
	        super(context);
	    }

	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        // Returning true consumes the touch, so the bar ignores drags while canSkip is false.
	        if(!canSkip)
	            return true;
	        return super.onTouchEvent(event); 
	    }
	}
}
