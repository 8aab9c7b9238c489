package sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import com.dorvora.android.acmobileandroidzebra.R;

/**
 * Helper of the player screens. It detects shakes of the device for the attendance prompts, and
 * expands or collapses the toolbar above the video.
 */
public class PlayerLayoutHelper implements SensorEventListener {

    /**
     * Called on the main thread when the device is shaken while the helper is started.
     */
    public interface ShakeListener {
        void onShake();
    }

    /**
     * Acceleration, in units of the earth's gravity, that counts as a shake.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5F;
    /**
     * Shakes closer together than this count once.
     */
    private static final long SHAKE_SLOP_TIME_MS = 500L;

    private final Activity activity;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private ShakeListener shakeListener;
    private boolean started;
    private long lastShakeTime;
    private boolean expanded = true;

    public PlayerLayoutHelper(Activity activity) {
        this.activity = activity;
        this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void setShakeListener(ShakeListener listener) {
        this.shakeListener = listener;
    }

    /**
     * Starts listening to the accelerometer.
     */
    public void start() {
        if (started || sensorManager == null || accelerometer == null) {
            return;
        }
        lastShakeTime = 0L;
        started = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Stops listening and forgets the shake listener.
     */
    public void reset() {
        if (started) {
            sensorManager.unregisterListener(this);
            started = false;
        }
        shakeListener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (shakeListener == null || event.values.length < 3) {
            return;
        }
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce < SHAKE_THRESHOLD_GRAVITY) {
            return;
        }
        long now = System.currentTimeMillis();
        if (lastShakeTime + SHAKE_SLOP_TIME_MS > now) {
            return;
        }
        lastShakeTime = now;
        shakeListener.onShake();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    //==============================================================================================
    // Toolbar
    //==============================================================================================

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    public void toggle() {
        setExpanded(!expanded);
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        View toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
    }
}
