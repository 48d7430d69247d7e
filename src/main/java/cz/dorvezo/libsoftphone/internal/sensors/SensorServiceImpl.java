/*
 * Reports whether the proximity sensor is covered, as LiveData. onServiceCreated must run first
 * because it resolves the sensor manager and the default proximity sensor that the start and stop
 * hooks use. onServiceStarted registers the listener at the fastest rate and onServiceStopped
 * removes it. Each accepted reading is posted into one shared MutableLiveData, and
 * getProximityState hands out a view of it that only fires on changes.
 */
package cz.dorvezo.libsoftphone.internal.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.Objects;

public class SensorServiceImpl extends ServiceManager.RuntimeService<SDKServices.Service> implements SensorsService {

    /**
     * Has no initial value, so observers see nothing until the first accepted reading.
     */
    private final MutableLiveData<ProximityState> mProximityStateMutableLiveData = new MutableLiveData<>();

    private SensorManager mSensorManager;
    private Sensor mProximitySensor;

    @Override
    public void onServiceCreated() {
        mSensorManager = Objects.requireNonNull(ContextCompat.getSystemService(this, SensorManager.class));
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    public void onServiceStarted() {
        mSensorManager.registerListener(mProximitySensorListener, mProximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onServiceStopped() {
        mSensorManager.unregisterListener(mProximitySensorListener, mProximitySensor);
    }

    @Override
    public LiveData<ProximityState> getProximityState() {
        // Each call builds a new wrapper, so a repeated Covered reading does not notify observers
        // of that wrapper again.
        return Transformations.distinctUntilChanged(mProximityStateMutableLiveData);
    }

    private final SensorEventListener mProximitySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Check sensor accuracy
            if (event.accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                // Only readings with accuracy above MEDIUM (that is, HIGH) are used.
                return;
            }

            // Check values
            if (event.values.length == 0) {
                return;
            }
            final float proximity = event.values[0];
            // covered when nearer than the sensor's range, at most 5 cm, as the platform reads it
            if (proximity >= 0.0f && proximity < Math.min(event.sensor.getMaximumRange(), 5.0f)) {
                // For a sensor with an 8 cm range, the limit is min(8, 5) = 5, so a reading of 3
                // counts as Covered. For a binary sensor with range 1, a reading of 0 is Covered
                // and a reading of 1 is not. postValue hands the update to the main thread, so
                // this listener does not need to run there.
                mProximityStateMutableLiveData.postValue(ProximityState.Covered);
            } else {
                // Negative readings also land here.
                mProximityStateMutableLiveData.postValue(ProximityState.NotCovered);
            }
        }
        // Accuracy is checked on each event instead.
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

}
