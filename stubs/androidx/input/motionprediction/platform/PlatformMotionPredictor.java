package androidx.input.motionprediction.platform;

import android.content.Context;
import android.view.MotionEvent;

import androidx.input.motionprediction.kalman.KalmanMotionPredictor;

import app.motion.MotionPredictor;

/**
 * Stands in for the platform motion predictor of androidx.input:input-motionprediction (not
 * served): on API 34+ it hands the events to the system's android.view.MotionPredictor. Where the
 * system predicts nothing for the input device, the Kalman predictor answers instead.
 */
public class PlatformMotionPredictor implements MotionPredictor {
    private final android.view.MotionPredictor system;
    private final KalmanMotionPredictor kalman;
    private boolean systemAvailable;

    private PlatformMotionPredictor(Context context) {
        system = new android.view.MotionPredictor(context);
        kalman = new KalmanMotionPredictor(context);
    }

    public static MotionPredictor create(Context context) {
        return new PlatformMotionPredictor(context);
    }

    @Override
    public void addEvent(MotionEvent event) {
        systemAvailable = system.isPredictionAvailable(event.getDeviceId(), event.getSource());
        if (systemAvailable) {
            system.record(event);
        } else {
            kalman.addEvent(event);
        }
    }

    @Override
    public MotionEvent predictEvent() {
        if (systemAvailable) {
            return system.predict(System.nanoTime());
        }
        return kalman.predictEvent();
    }
}
