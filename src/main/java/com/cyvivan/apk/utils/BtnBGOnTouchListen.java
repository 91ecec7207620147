package com.cyvivan.apk.utils;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

public class BtnBGOnTouchListen implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true on press keeps the rest of the gesture coming here, so the release can
        // restore the color.
        int color = v.getDrawingCacheBackgroundColor();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(Color.parseColor("#F8F8FF"));
                return true;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(color);
                break;
            default:
                break;
        }
        return false;
    }
}
