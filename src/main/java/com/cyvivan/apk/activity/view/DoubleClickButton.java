/*
 * A button that tells single clicks apart from double clicks for one listener. A first click arms
 * a delayed single-click callback, and a second click within 300 ms cancels that callback and
 * reports a double click instead. Ordinary click listeners are discarded, so every click goes
 * through this detection.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

public class DoubleClickButton extends AppCompatButton {

    private static final int DOUBLE_CLICK_INTERVAL_MS = 300;

    public interface OnDoubleClickListener {
        void onSingleClick(View v);
        void onDoubleClick(View v);
    }

    private OnDoubleClickListener doubleClickListener;
    private long lastClickTime = 0;
    /**
     * Uses the looper of the thread that constructs the button; the delayed single-click callback
     * runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable singleClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (doubleClickListener != null) {
                doubleClickListener.onSingleClick(DoubleClickButton.this);
            }
        }
    };

    public DoubleClickButton(Context context) {
        super(context);
        setupClickDetection();
    }

    public DoubleClickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClickDetection();
    }

    public DoubleClickButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupClickDetection();
    }

    private void setupClickDetection() {
        // Calls the superclass setter directly, because this class's own setOnClickListener
        // override discards listeners.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                // Example: clicks at 1000 ms and 1200 ms differ by 200, which is below 300, so the
                // pending single click is removed and a double click fires. Clicks at 1000 ms and
                // 1350 ms count as two single clicks, and the first one is delivered at 1300 ms.
                if (currentTime - lastClickTime < DOUBLE_CLICK_INTERVAL_MS) {
                    handler.removeCallbacks(singleClickRunnable);
                    if (doubleClickListener != null) {
                        doubleClickListener.onDoubleClick(DoubleClickButton.this);
                    }
                    // Resetting to 0 makes a third quick click start a new cycle instead of
                    // counting as another double click.
                    lastClickTime = 0;
                } else {
                    lastClickTime = currentTime;
                    handler.postDelayed(singleClickRunnable, DOUBLE_CLICK_INTERVAL_MS);
                }
            }
        });
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        this.doubleClickListener = listener;
    }

    // Clicks are handled internally; external click listeners are ignored.
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
    }
}
