/*
 * Timer task that turns the owner's current peak microphone amplitude into a 0..100 level and
 * reports it through the owner's callback under the tag "MIC".
 */
package kr.co.dravibex.sensor;

import android.media.MediaRecorder;

import java.util.TimerTask;

public final class SampleTask extends TimerTask {
	final NoiseRecorder owner;
	public SampleTask(NoiseRecorder owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// scales the clamped 40..75 dB level to 0..100
		owner.listener.onReading("MIC", String.valueOf(((calculatemBV(owner.recorder)-40.0)/35.0)*100.0));
	}
	
	private double calculatemBV(MediaRecorder recorder){		
		double mBV = 0.0;
		double maxAmplitude = (recorder!=null)?recorder.getMaxAmplitude():0.0;
		final double amplitudeClipAverage = 51805.5336;
		double amplitudeReference = amplitudeClipAverage;
		// A null recorder gives 0, and log10(0) is negative infinity. The clamp raises that to 40,
		// so the reported level is 0.
		maxAmplitude = maxAmplitude/amplitudeReference;
		
		double pressureSEL = 0.0002;
		mBV = 20.0 * Math.log10(maxAmplitude / pressureSEL);
		if(mBV<=40.0) mBV = 40.0;
		else if(mBV>=75.0) mBV = 75.0;
		
		return mBV;
	}
}
