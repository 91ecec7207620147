package androidx.input.motionprediction.kalman;

import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;

import app.motion.MotionPredictor;

/**
 * Stands in for the Kalman motion predictor of androidx.input:input-motionprediction (not served).
 * A constant-velocity Kalman filter per axis follows the first pointer over the recorded events
 * (their batched history included); the prediction is where that pointer will be one display frame
 * after the last event.
 */
public class KalmanMotionPredictor implements MotionPredictor {
    /** variance of the pointer's acceleration, (px/ms^2)^2 */
    private static final double ACCELERATION_NOISE = 0.02;
    /** variance of a measured position, px^2 */
    private static final double MEASUREMENT_NOISE = 1.0;

    private final float frameMillis;
    private final AxisFilter x = new AxisFilter();
    private final AxisFilter y = new AxisFilter();
    private boolean active;
    private int samples;
    private long downTime;
    private long lastTime;

    public KalmanMotionPredictor(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        float rate = wm != null ? wm.getDefaultDisplay().getRefreshRate() : 0;
        frameMillis = rate > 0 ? 1000f / rate : 1000f / 60;
    }

    @Override
    public void addEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // a new gesture, or the set of pointers changed: start over from here
                active = true;
                samples = 0;
                downTime = event.getDownTime();
                add(event.getEventTime(), event.getX(0), event.getY(0));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!active) return;
                for (int h = 0; h < event.getHistorySize(); h++) {
                    add(event.getHistoricalEventTime(h), event.getHistoricalX(0, h), event.getHistoricalY(0, h));
                }
                add(event.getEventTime(), event.getX(0), event.getY(0));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
            default:
                break;
        }
    }

    @Override
    public MotionEvent predictEvent() {
        if (!active || samples < 2) return null;
        return MotionEvent.obtain(downTime, lastTime + Math.round(frameMillis), MotionEvent.ACTION_MOVE,
                (float) x.at(frameMillis), (float) y.at(frameMillis), 0);
    }

    private void add(long time, float px, float py) {
        if (samples == 0) {
            x.reset(px);
            y.reset(py);
        } else {
            double dt = time - lastTime;
            if (dt <= 0) return;
            x.step(dt, px);
            y.step(dt, py);
        }
        lastTime = time;
        samples++;
    }

    /** State (position, velocity) of one axis and its covariance. */
    private static final class AxisFilter {
        double p, v;
        double pp, pv, vv;

        void reset(double position) {
            p = position;
            v = 0;
            pp = MEASUREMENT_NOISE;
            pv = 0;
            vv = 1;
        }

        void step(double dt, double measured) {
            // predict: p += v dt, covariance grows by the acceleration noise
            p += v * dt;
            double dt2 = dt * dt;
            double npp = pp + 2 * dt * pv + dt2 * vv + ACCELERATION_NOISE * dt2 * dt2 / 4;
            double npv = pv + dt * vv + ACCELERATION_NOISE * dt2 * dt / 2;
            double nvv = vv + ACCELERATION_NOISE * dt2;
            // update with the measured position
            double s = npp + MEASUREMENT_NOISE;
            double kp = npp / s;
            double kv = npv / s;
            double residual = measured - p;
            p += kp * residual;
            v += kv * residual;
            pp = (1 - kp) * npp;
            pv = (1 - kp) * npv;
            vv = nvv - kv * npv;
        }

        double at(double ahead) {
            return p + v * ahead;
        }
    }
}
