/*
 * Listens to the orientation sensor or the rotation-vector sensor, chosen by mode. Each event
 * becomes azimuth, pitch and roll, which are sent to the callback as an "azimuth,pitch,roll"
 * string tagged with the mode. The constructor picks the sensor, and startSensor and stopSensor
 * register and unregister this listener. A mode that is neither of the two names selects the
 * rotation-vector sensor but reports 0.0,0.0,0.0.
 */
package kr.co.dravibex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class OrientationListener implements SensorEventListener {
    public Sensor sensor;
    private float[] rotationMatrix = new float[16];
    private float[] orientationAngles = new float[3];
    public SensorManager sensorManager;
    
    private ReadingCallback listener;
    private String mode = "ORIENTATION"; // ROTATION_VECTOR or ORIENTATION
    
    public OrientationListener(Context context, String mode, ReadingCallback listener) {
	this.listener = listener;
	this.mode = mode;
	
	int sensorType = Sensor.TYPE_ROTATION_VECTOR;
	// Any mode other than "ORIENTATION" keeps the rotation-vector type.
	if(mode.equals("ORIENTATION")){ 
	    sensorType = Sensor.TYPE_ORIENTATION;
	}
	sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	if(sensorManager.getDefaultSensor(sensorType) != null){
	    sensor = sensorManager.getDefaultSensor(sensorType);
	}
    }

    /** Starts the readings; a device without the sensor gives none. */
    public final void startSensor() {
	if(sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public final void stopSensor() {
	// Removes this listener from every sensor it is registered with, including when startSensor
	// registered nothing.
	sensorManager.unregisterListener(this);
    }

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		OrientationValues result = new OrientationValues();
		
		if(mode.equals("ORIENTATION")){
		    // Each value is cut to whole degrees, divided by a fixed span, then cut to two
		    // decimals; azimuth takes values[2], and roll takes values[0]. For example, values[1]
		    // = 30.9 gives 30/90 = 0.333, which becomes 0.33 and is then negated to -0.33 for
		    // pitch.
		    result.azimuth = (int)(( (int)event.values[2]/180f )*100)/100f;
		    result.pitch = (int)(( (int)event.values[1]/90f )*100)/100f*-1;
		    result.roll = (int)(( (int)event.values[0]/360f )*100)/100f;
		}else if(mode.equals("ROTATION_VECTOR")){
		    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
		    // getOrientation fills the angles in radians from -π to π. Adding 360 degrees and
		    // taking mod 360 maps them onto 0..360, so -90° becomes 270°.
		    result.azimuth = (float) (Math.toDegrees(  SensorManager.getOrientation(rotationMatrix, orientationAngles)[0]     ) + 360) % 360;
		    result.pitch = (float) (Math.toDegrees(    SensorManager.getOrientation(rotationMatrix, orientationAngles)[1]     ) + 360) % 360;
		    result.roll = (float) (Math.toDegrees(     SensorManager.getOrientation(rotationMatrix, orientationAngles)[2]     ) + 360) % 360;
		}

		// The callback receives the mode as its tag and the values through
		// OrientationValues.toString.
		if(this.listener != null) this.listener.onReading(mode, result.toString());
	}
	
	final class OrientationValues {
		public float azimuth = 0;
		public float pitch = 0;
		public float roll = 0;
		
		public OrientationValues(){
			
		}
	
    	    @Override
    	    public final String toString(){
    		String returnValue = String.valueOf(azimuth)+","+String.valueOf(pitch)+","+String.valueOf(roll);
    		return returnValue;
    	    }
       }
}
