/*
 * Records microphone audio to a file and has a SampleTask read the recorder's peak level on a
 * timer, once a minute, passing it to the callback. startRecord creates the recorder and the
 * timer. stopRecord cancels the timer before releasing the recorder, because the task reads the
 * shared recorder field. If recorder setup fails, the recorder is nulled but the timer still
 * starts, so readings keep arriving at the floor value.
 */
package kr.co.dravibex.sensor;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import java.util.Timer;
import java.util.TimerTask;

public final class NoiseRecorder {

	public MediaRecorder recorder = null;
	public Timer timer;
	public TimerTask task;
	
	private final String dataFileName = "/dravibex.data";
	public String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/dravibex";
	private final long sampleIntervalMillis = 60000;
	ReadingCallback listener;

	public NoiseRecorder(Context context, ReadingCallback listener){
		this.listener = listener;
		// The only constructor replaces the external-storage default with the app's private files
		// directory, and the output path is built on that directory.
		this.baseDir = context.getFilesDir().getAbsolutePath()+ "";
	}

	/**
	 * Records from the microphone into the data file and samples its level on the timer; without
	 * a microphone the level reads as silence.
	 */
	public final void startRecord() {
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(baseDir + dataFileName);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// On any setup failure the recorder is released and set to null; SampleTask reads null
			// as zero amplitude and stopRecord skips it.
			recorder.release();
			recorder = null;
		}
		timer = new Timer();
		task = new SampleTask(this);
		// A delay of 0 gives one reading at once, then one every sampleIntervalMillis on the
		// timer's own thread.
		timer.schedule(task, 0, sampleIntervalMillis);
	}

	public final void stopRecord() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		task = null;
		if (recorder != null) {
			try {
				// stop can throw a RuntimeException, for example when nothing was recorded; it is
				// ignored so that release still runs.
				recorder.stop();
			} catch (RuntimeException e) {
			}
			recorder.release();
			recorder = null;
		}
	}
}
