package com.cyvivan.apk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer that calls back on the main thread, so callbacks may touch views. The first
 * call comes one interval after startInterval. Starting again replaces the running interval.
 */
public class BaseTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tick;

    public void startInterval(int intervalMillis, TimerCallBack callBack) {
        killTimer();
        tick = new Runnable() {
            @Override
            public void run() {
                // Rescheduled before the callback, so a callback that kills the timer stops it.
                handler.postDelayed(this, intervalMillis);
                callBack.callback();
            }
        };
        handler.postDelayed(tick, intervalMillis);
    }

    public void killTimer() {
        if (tick != null) {
            handler.removeCallbacks(tick);
            tick = null;
        }
    }

    public boolean isRunning() {
        return tick != null;
    }

    public interface TimerCallBack {
        void callback();
    }
}
