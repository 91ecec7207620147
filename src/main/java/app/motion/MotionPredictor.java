package app.motion;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.input.motionprediction.kalman.KalmanMotionPredictor;
import androidx.input.motionprediction.platform.PlatformMotionPredictor;

/**
 * An interface for a motion predictor, allowing motion samples to be added and the
 * prediction generated to be queried.
 */
public interface MotionPredictor {

    /**
     * Creates a motion predictor for the given view: the platform predictor on API 34 and
     * above, the Kalman filter based predictor otherwise.
     *
     * @param view of (context) to use to create the predictor
     * @return an instance of MotionPredictor that can be used to predict motions for use in a view.
     */
    @NonNull
    static MotionPredictor create(@NonNull View view) {
        Context context = view.getContext();
        // The implementation is chosen by SDK_INT at each call. Only API 34 and above take the
        // platform path. Older devices get the Kalman predictor, built from the view's context.
        if (Build.VERSION.SDK_INT >= 34) {
            return PlatformMotionPredictor.create(context);
        } else {
            return new KalmanMotionPredictor(context);
        }
    }

    /**
     * Add an event to use in predicting the next motion(s).
     */
    void addEvent(@NonNull MotionEvent event);

    /** @return predicted MotionEvent, or null */
    @Nullable
    MotionEvent predictEvent();

}
