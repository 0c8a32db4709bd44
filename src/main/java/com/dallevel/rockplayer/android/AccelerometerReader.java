/*
 * Keeps the latest accelerometer reading for polling code. It registers for accelerometer and
 * orientation events at game rate and drops any event that arrives within 20 ms of the last one it
 * accepted. Only accelerometer values are stored. Every method is synchronized, so a read never
 * sees a half-updated triple.
 */
package com.dallevel.rockplayer.android;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

class AccelerometerReader implements SensorListener {
    private float[] accelerometerValues = new float[3];
    private long timekeeper;
 
    public AccelerometerReader(Activity context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // The clock starts at registration, so events in the first 20 ms are dropped.
            timekeeper = SystemClock.uptimeMillis();
 
            int capabilities = 0;
            capabilities |= SensorManager.SENSOR_ACCELEROMETER;
            capabilities |= SensorManager.SENSOR_ORIENTATION;
            sensorManager.registerListener(this, capabilities, SensorManager.SENSOR_DELAY_GAME);
        }
    }
 
    public synchronized void onSensorChanged(int sensor, float[] values) {
        final long now = SystemClock.uptimeMillis();
        // For example, with timekeeper at 1000 an event at 1015 is dropped and one at 1020 is
        // accepted. Orientation events also reset the clock, so they can cause the next
        // accelerometer event to be dropped.
        if (now < timekeeper + 20) {
            // ignore this event
            return;
        }
        timekeeper = now;
 
        if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
            // If the values array is short, the slots it does not cover keep their previous
            // values.
            if (values.length >= 1) accelerometerValues[0] = values[0];
            if (values.length >= 2) accelerometerValues[1] = values[1];
            if (values.length >= 3) accelerometerValues[2] = values[2];
        }
    }
 
    public synchronized void onAccuracyChanged(int sensor, int accuracy) {
        /* nop */
    }
 
    /**
     * A fresh copy is returned so that callers cannot change the stored values.
     */
    public synchronized  float[] readAccelerometer() {
    	float[] ret = new float[3];
    	ret[0] = accelerometerValues[0];
    	ret[1] = accelerometerValues[1];
    	ret[2] = accelerometerValues[2];
    	return ret;
    }
}
