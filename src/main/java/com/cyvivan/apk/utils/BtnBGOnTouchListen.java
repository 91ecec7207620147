/*
 * On touch-down saves the view's background in a field and shows a fixed light colour; on touch-up
 * puts the saved background back.
 */
package com.cyvivan.apk.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class BtnBGOnTouchListen implements View.OnTouchListener {
    private Drawable originalBackground;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                originalBackground = v.getBackground();
                v.setBackground(new ColorDrawable(Color.parseColor("#F8F8FF")));
                // Consuming the down event keeps the later events of the gesture, including the
                // up, coming to this listener.
                return true;
            case MotionEvent.ACTION_UP:
                v.setBackground(originalBackground);
                break;
            default:
                break;
        }
        return false;
    }
}
