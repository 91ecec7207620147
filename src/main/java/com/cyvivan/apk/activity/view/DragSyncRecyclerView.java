/*
 * A RecyclerView that watches raw touches for two gestures before normal handling. The first is a
 * downward pull while the list is at its top, reported as a pixel distance through onDragSync and
 * onDragRelease. The second, when swiping is enabled, is a horizontal swipe longer than 100 dp,
 * reported through onSwipe. A scroll listener sets atTop when dragging starts, and updateTopState
 * recomputes it after each release. Pull tracking starts on and swiping starts off, and both can
 * fire for the same gesture.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvivan.apk.utils.TOOLS;

public class DragSyncRecyclerView extends RecyclerView {

    /**
     * Direction codes passed to onSwipe: 1 for a rightward swipe, 0 for a leftward one.
     */
    public static int SWIPE_RIGHT = 1;
    public static int SWIPE_LEFT = 0;

    public interface OnRecyclerDragSyncListener {
        void onDragSync(float pull);
        void onDragRelease(float pull);
        void onSwipe(int mode);
    }

    private OnRecyclerDragSyncListener dragSyncListener;
    private Boolean atTop = true;
    private Boolean dragSyncEnabled = true;
    private float startY = -1;
    private float startX = -1;
    private boolean swipeEnabled = false;

    public DragSyncRecyclerView(Context context) {
        super(context);
        setupScrollTracking(context);
    }

    public DragSyncRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupScrollTracking(context);
    }

    public DragSyncRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupScrollTracking(context);
    }

    // Estimates the scroll offset from the first visible item to decide whether the list is at its top.
    private void updateTopState() {
        // Needs a LinearLayoutManager or a subclass. With no layout manager set, or no view at the
        // first visible position, atTop is left unchanged.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
        View firstView = layoutManager.findViewByPosition(firstVisiblePos);
        if (firstView == null) {
            return;
        }
        // Example: position 0 with its top at -1 gives 1, so atTop becomes true. Position 2 with
        // 100-pixel items and a top of -30 gives 230, so atTop becomes false.
        int scrollY = firstVisiblePos * firstView.getHeight() - firstView.getTop();
        if (scrollY < 2) {
            atTop = true;
        } else {
            atTop = false;
        }
    }

    private void setupScrollTracking(Context context) {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 1 is SCROLL_STATE_DRAGGING, so atTop is sampled when a drag begins and is
                // true when the list cannot scroll further up.
                if (newState == 1) {
                    atTop = !recyclerView.canScrollVertically(-1);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (atTop && dragSyncEnabled) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // The baseline is the first move seen while at the top, so the pull is measured
                // from there and not from the touch-down point.
                if (startY == -1) {
                    startY = ev.getY();
                }
                float delta = ev.getY() - startY;
                if (dragSyncListener != null && delta >= 0) {
                    dragSyncListener.onDragSync(delta);
                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                if (startY == -1) {
                    startY = ev.getY();
                }
                float delta = ev.getY() - startY;
                if (dragSyncListener != null) {
                    dragSyncListener.onDragRelease(delta);
                }
                startY = -1;
                // After release, atTop is recomputed from the item layout, so a list that has
                // scrolled away from the top stops reporting pulls.
                updateTopState();
            }
        }
        if (swipeEnabled) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                if (startX == -1) {
                    startX = ev.getX();
                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                if (startX == -1) {
                    startX = ev.getX();
                }
                float delta = ev.getX() - startX;
                if (dragSyncListener != null) {
                    // Example, if the conversion gives 200 pixels: a release 250 pixels right of
                    // the baseline reports SWIPE_RIGHT, 150 pixels reports nothing, and 250 pixels
                    // left reports SWIPE_LEFT.
                    float threshold = TOOLS.dip2px(getContext(), 100);
                    if (delta > threshold) {
                        dragSyncListener.onSwipe(SWIPE_RIGHT);
                        startX = -1;
                        // The release is consumed; the RecyclerView and its children get a
                        // cancel in place of this UP.
                        return dispatchCancel(ev);
                    } else if (delta < -threshold) {
                        dragSyncListener.onSwipe(SWIPE_LEFT);
                        startX = -1;
                        return dispatchCancel(ev);
                    }
                }
                // Reset after short swipes too, so each gesture starts from a fresh baseline.
                startX = -1;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean dispatchCancel(MotionEvent ev) {
        // The cancel is sent as a copy, leaving the caller's event unchanged, and the copy is
        // recycled once it has been dispatched.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    public void setDragSyncListener(OnRecyclerDragSyncListener listener) {
        this.dragSyncListener = listener;
    }

    public void setEnableDragSync(Boolean enabled) {
        this.dragSyncEnabled = enabled;
    }

    public void setEnableSwipe(Boolean enabled) {
        this.swipeEnabled = enabled;
    }
}
