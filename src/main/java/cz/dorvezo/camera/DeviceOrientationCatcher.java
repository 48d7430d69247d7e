/*
 * Turns accelerometer readings into one of the four Surface rotations and calls the callback only
 * when that rotation changes. startCatching registers this object as the sensor listener and
 * stopCatching removes it. In between, onSensorChanged works out a tilt angle in degrees and maps
 * it to a quarter. The last reported quarter is kept in mRotation, so small swings near a border
 * between quarters don't flip the result back and forth.
 */
package cz.dorvezo.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Follows how the device is held by the accelerometer, also when the screen orientation is locked, and reports it as a
 * {@link Surface} rotation (e.g. {@link Surface#ROTATION_90}) whenever it changes.
 */
public class DeviceOrientationCatcher implements SensorEventListener {

    public interface OrientationChangedCallback {
        void onOrientationChanged(int surfaceRotation);
    }

    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;
    private final int mToleranceDegrees;
    private OrientationChangedCallback mCallback;
    private boolean mCatching;
    private int mRotation = Surface.ROTATION_0;

    public DeviceOrientationCatcher(@NonNull Context context, int toleranceDegrees) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        mToleranceDegrees = toleranceDegrees;
    }

    public void setChangedCallback(@Nullable OrientationChangedCallback callback) {
        mCallback = callback;
    }

    public void startCatching(int sensorDelay) {
        if (mCatching || mAccelerometer == null) {
            return;
        }
        // registerListener returns false when registration fails, which leaves mCatching false so
        // a later call can try again.
        mCatching = mSensorManager.registerListener(this, mAccelerometer, sensorDelay);
    }

    public void stopCatching() {
        if (mCatching) {
            mSensorManager.unregisterListener(this);
            mCatching = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = -event.values[0];
        float y = -event.values[1];
        float z = -event.values[2];
        // Lying flat: the orientation is not known.
        if ((x * x + y * y) * 4 < z * z) {
            return;
        }

        // The angle of gravity in the screen plane, shifted so 0 means upright. For example, a
        // reading of (0, 9.8, 0) gives atan2(9.8, 0) = 90 and degrees = 0, while (9.8, 0, 0) gives
        // atan2(0, -9.8) = 180 and degrees = -90.
        int degrees = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
        // Brings any result into 0..359, negatives included; -90 becomes 270, which maps to
        // ROTATION_90.
        degrees = ((degrees % 360) + 360) % 360;

        int rotation = toSurfaceRotation(degrees);
        // A new quarter is taken only once the angle is within 45 - toleranceDegrees of that
        // quarter's centre. With a tolerance of 15, going from ROTATION_0 to ROTATION_270 needs 60
        // to 120 degrees, so 50 keeps the old rotation. A tolerance above 45 makes the limit
        // negative, and then no change passes.
        if (rotation == mRotation || angleDistance(degrees, toDegrees(rotation)) > 45 - mToleranceDegrees) {
            return;
        }

        mRotation = rotation;
        if (mCallback != null) {
            mCallback.onOrientationChanged(rotation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** The device turned clockwise needs the output rotated the other way. */
    private static int toSurfaceRotation(int degrees) {
        if (degrees >= 45 && degrees < 135) return Surface.ROTATION_270;
        if (degrees >= 135 && degrees < 225) return Surface.ROTATION_180;
        if (degrees >= 225 && degrees < 315) return Surface.ROTATION_90;
        return Surface.ROTATION_0;
    }

    private static int toDegrees(int surfaceRotation) {
        switch (surfaceRotation) {
            case Surface.ROTATION_270: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_90: return 270;
            default: return 0;
        }
    }

    /**
     * Gives the shortest distance around the circle, 0..180; for example, 350 and 10 give 20, not
     * 340.
     */
    private static int angleDistance(int a, int b) {
        int distance = Math.abs(a - b) % 360;
        return distance > 180 ? 360 - distance : distance;
    }
}
