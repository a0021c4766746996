package kr.co.dravibex.sensor;

/**
 * A sensor reading for the 3D engine: about names the sensor (ORIENTATION, ROTATION_VECTOR, MIC),
 * data is its value text.
 */
public interface ReadingCallback {
    /**
     * Each call carries one reading of one sensor.
     */
    void onReading(String about, String data);
}
