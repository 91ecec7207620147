/*
 * A ListView that reports how far the finger travels after a touch over-scroll. overScrollBy sets
 * a flag when it sees a touch-driven call with a negative deltaY. From then on, onTouchEvent takes
 * the first move as its baseline and passes each non-negative vertical distance to onDragSync. On
 * release or cancel it passes the final distance to onDragRelease and clears both the flag and the
 * baseline. The list itself still handles every event.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class DragSyncListView extends ListView {

    public interface OnListDragSyncListener {
        void onDragSync(float progress);
        void onDragRelease(float progress);
    }

    private OnListDragSyncListener dragSyncListener;
    private Boolean overScrolled = false;
    private Boolean overScrollEnabled = true;
    private Boolean dragEnabled = true;
    private Boolean syncEnabled = false;
    private long dragStartTime;
    private long dragEndTime;
    private float touchStartY = -1;

    public DragSyncListView(Context context) {
        super(context);
    }

    public DragSyncListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSyncListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DragSyncListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Down events are left out because the baseline comes from the first move, not from the
        // touch-down point.
        if (overScrolled && ev.getAction() != MotionEvent.ACTION_DOWN) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchStartY == -1) {
                    touchStartY = ev.getY();
                }
                // Example: with a baseline at y 200, a move to 260 reports 60. Moving back above
                // 200 gives a negative distance, which is not reported until release.
                float delta = ev.getY() - touchStartY;
                if (dragSyncListener != null && delta >= 0) {
                    dragSyncListener.onDragSync(delta);
                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                // If the release arrives with no prior move, the baseline is the release point and
                // the reported distance is 0.
                if (touchStartY == -1) {
                    touchStartY = ev.getY();
                }
                float delta = ev.getY() - touchStartY;
                if (dragSyncListener != null) {
                    dragSyncListener.onDragRelease(delta);
                }
                touchStartY = -1;
                overScrolled = false;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        if (deltaY < 0 && isTouchEvent) {
            overScrolled = true;
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setDragSyncListener(OnListDragSyncListener listener) {
        this.dragSyncListener = listener;
    }
}
