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
		// The files directory of the app replaces the external storage path.
		this.baseDir = context.getFilesDir().getAbsolutePath()+ "";
	}
}
