/*
 * Turns accelerometer readings into shake callbacks. init looks up the sensor, register and
 * deregister attach and detach this object with the screen, and onSensorChanged compares the total
 * force, in units of gravity, with the threshold. The lastShake time carries over between events
 * to space callbacks apart.
 */
package com.belvafen.circle.app.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects a shake on the accelerometer: an acceleration above SHAKE_THRESHOLD_G times gravity,
 * at most one shake reported per SHAKE_PAUSE_MS. Call init, then register/deregister with the
 * screen's resume/pause.
 */
public class ShakeEventManager implements SensorEventListener {
	private static final float SHAKE_THRESHOLD_G = 2.5f;
	private static final long SHAKE_PAUSE_MS = 1000;

	public interface ShakeListener {
		void onShake();
	}

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private ShakeListener listener;
	private long lastShake;

	public void setListener(ShakeListener listener) {
		this.listener = listener;
	}

	public void init(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	public void register() {
		if (sensorManager != null && accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void deregister() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Dividing each axis by gravity gives g units, so a phone at rest reads about 1 g. For
		// example, readings of (0, 0, 29.4) give about 3 g, which is above 2.5 and counts as a
		// shake.
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		double gForce = Math.sqrt(x * x + y * y + z * z);
		long now = System.currentTimeMillis();
		// lastShake starts at 0, so the first strong reading always counts. Later readings within
		// one second of it are dropped.
		if (gForce > SHAKE_THRESHOLD_G && now - lastShake > SHAKE_PAUSE_MS) {
			lastShake = now;
			if (listener != null) {
				listener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy changes do not affect shake detection.
	}
}
