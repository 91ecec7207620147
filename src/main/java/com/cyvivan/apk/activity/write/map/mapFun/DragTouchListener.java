/*
 * Moves a view with the finger and hands it to the owning MapClickMenu when the finger lifts. A
 * down records the raw screen position, and each move shifts the view's frame by the change since
 * the last event, then stores the new position, so deltas never pile up.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.view.MotionEvent;
import android.view.View;

class DragTouchListener implements View.OnTouchListener {

    int lastX;
    int lastY;

    final MapClickMenu clickMenu;

    DragTouchListener(MapClickMenu menu) {
        this.clickMenu = menu;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.lastX = (int) e.getRawX();
                this.lastY = (int) e.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int dx = (int) e.getRawX() - this.lastX;
                int dy = (int) e.getRawY() - this.lastY;

                int left = v.getLeft() + dx;
                int top = v.getTop() + dy;
                int right = v.getRight() + dx;
                int bottom = v.getBottom() + dy;

                v.layout(left, top, right, bottom);

                this.lastX = (int) e.getRawX();
                this.lastY = (int) e.getRawY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                clickMenu.onDragEnded(v);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                break;
            }
        }
        // Returning false leaves each event to the view's own handling as well.
        return false;
    }

}
