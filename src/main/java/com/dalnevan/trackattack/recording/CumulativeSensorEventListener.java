/*
 * Collects linear acceleration, gyroscope, gravity and magnetic field events into one running
 * MotionReading, and derives yaw, pitch and roll from the latest gravity and magnetic vectors.
 * registerEvents subscribes this listener to all four sensors, and each event updates the current
 * reading in onSensorChanged. getCurrentMotionReadingAndReset hands the accumulated reading to the
 * caller and starts a new one.
 */
package com.dalnevan.trackattack.recording;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dalnevan.trackattack.data.domain.MotionReading;

public class CumulativeSensorEventListener implements SensorEventListener
{
    /**
     * Sampling period passed to registerListener, in microseconds: 500000 µs is 0.5 s, so about
     * two events per second per sensor.
     */
    private static final int SENSORS_PERIOD = 500000;

    private MotionReading currentMotionReading;
    /**
     * Latest gravity and magnetic vectors, kept so that an event from either sensor can recompute
     * orientation with the other sensor's most recent value; both start as zero vectors.
     */
    private float[] mGravs = new float[3];
    private float[] mGeoMags = new float[3];

    public CumulativeSensorEventListener()
    {
        currentMotionReading = new MotionReading();
    }

    /**
     * Swaps in a new reading built from the old one before stamping the time on the old one, so
     * only the returned snapshot gets the time stamp and later events land in the new object.
     */
    public MotionReading getCurrentMotionReadingAndReset()
    {
        MotionReading old = currentMotionReading;
        currentMotionReading = new MotionReading(old);
        old.updateTimeStamp();
        return old;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        boolean needToRecalculatOrientation = false;
        if (currentMotionReading != null)
        {
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION)
            {
                currentMotionReading.updateAccelerationData(event.values);
            }
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
            {
                currentMotionReading.updateRotationRate(event.values);
            }
            if (event.sensor.getType() == Sensor.TYPE_GRAVITY)
            {
                currentMotionReading.updateGravityData(event.values);
                mGravs = event.values;
                needToRecalculatOrientation = true;
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            {
                mGeoMags = event.values;
                needToRecalculatOrientation = true;
            }

            // Orientation is only updated when getRotationMatrix succeeds; on failure the previous
            // yaw, pitch and roll stay in the reading.
            if (needToRecalculatOrientation)
            {
                // 3x3 rotation matrix as 9 floats; the inclination matrix is not needed, so null
                // is passed. getOrientation fills azimuth, pitch and roll in radians, in that
                // order.
                float[] newMat = new float[9];
                if (SensorManager.getRotationMatrix(newMat, null, mGravs, mGeoMags))
                {
                    float[] yawPitchRoll = new float[3];
                    SensorManager.getOrientation(newMat, yawPitchRoll);
                    currentMotionReading.updateYawPitchRoll(yawPitchRoll);
                }
            }
        }
    }

    public void registerEvents(SensorManager sManager)
    {
        Sensor sensor;

        // The same listener and period are used for all four types, and onSensorChanged tells them
        // apart by sensor type.
        sensor = sManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        sManager.registerListener(this, sensor, SENSORS_PERIOD);

        sensor = sManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sManager.registerListener(this, sensor, SENSORS_PERIOD);

        sensor = sManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        sManager.registerListener(this, sensor, SENSORS_PERIOD);

        sensor = sManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sManager.registerListener(this, sensor, SENSORS_PERIOD);
    }

}
