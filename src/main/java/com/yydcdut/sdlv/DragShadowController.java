/*
 * Draws a translucent snapshot of the row being dragged in a DragListView. The snapshot lives in a
 * parent ViewGroup and moves with the finger, and the controller drives the drag from touch
 * events. It registers itself as the list's drag-drop listener: onStartDrag makes the snapshot,
 * onDrag moves it and onDrop fades it out. setDragging(true) arms a drag, and startDrag then calls
 * handleDragStart once with the last touch point. Move events go to handleDragMove. After the
 * finger has moved four touch slops, a repeating runnable scrolls the list while the finger is in
 * the top or bottom 20% zone. Up or cancel stops the scrolling and ends the drag. computeOffset
 * must run before a drag so list coordinates map to parent coordinates.
 */
package com.yydcdut.sdlv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

class DragShadowController implements SlideAndDragListeners.ListDragDropListener {
    /**
     * Alpha of the snapshot during a drag; the drop fade starts from this value.
     */
    private static final float DRAG_ALPHA = 0.7F;
    /**
     * 拖拽所在的列表
     */
    private DragListView listView;
    /**
     * 拖动截图imageView
     */
    private ImageView shadowView;
    /**
     * Gap in milliseconds between auto-scroll ticks, and also the duration of each smoothScrollBy;
     * each tick moves scrollStep pixels.
     */
    private final long scrollDelay = 5L;
    private final int scrollStep = 25;
    /**
     * Share of the list height at the top and at the bottom where the finger triggers auto-scroll.
     */
    private final float scrollZoneRatio = 0.2F;
    private float touchSlop;
    private float touchX, touchY;
    private boolean dragStarted;
    private boolean dragging;
    /**
     * Keeps a move from posting scrollRunnable a second time while it is already running.
     */
    private boolean autoScrolling = false;
    /**
     * Y position at ACTION_DOWN; the distance from it decides when auto-scroll begins.
     */
    private int downY;
    private int currentY;
    private int scrollTop;
    private int scrollBottom;
    /**
     * Distance from the touch point to the grabbed row's top, so the snapshot keeps the same grab
     * point under the finger.
     */
    private int dragOffsetY;
    private Handler handler;
    private Bitmap dragBitmap;

    private DragItemView dragItemView;
    private ViewGroup parentView;
    /**
     * The list's left/top inside parentView, filled by computeOffset.
     */
    private int[] offset;

    /**
     * Each tick scrolls up when currentY is at or above scrollTop and down when it is at or below
     * scrollBottom, and does nothing in between. It reposts itself every time, so only
     * removeCallbacks stops it.
     */
    private final Runnable scrollRunnable = new Runnable() {

        @Override
        public void run() {
            if (currentY <= scrollTop) {
                listView.smoothScrollBy(-scrollStep, (int) scrollDelay);
            } else if (currentY >= scrollBottom) {
                listView.smoothScrollBy(scrollStep, (int) scrollDelay);
            }
            handler.postDelayed(this, scrollDelay);
        }
    };

    public DragShadowController(Context context, DragListView listView, ViewGroup parentView) {
        // Auto-scroll begins once the finger has moved four times this slop from downY.
        touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        this.listView = listView;
        this.listView.setListDragDropListener(this);

        // 截图view,加入到非listview的parentView上
        this.shadowView = new ImageView(context);

        this.parentView = parentView;
        // The snapshot goes into the parent rather than the list, so it can be drawn over the
        // rows.
        this.parentView.addView(shadowView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.offset = new int[]{0, 0};
    }

    private void updateScrollZone() {
        // E.g. height 1000: padding 200, scrollTop 200, scrollBottom 800 (list-local coordinates).
        int scrollPadding = (int) (listView.getHeight() * scrollZoneRatio);
        scrollTop = scrollPadding;
        scrollBottom = listView.getHeight() - scrollPadding;
    }

    /**
     * Snapshots the view through its drawing cache, with DragItemView's drag state on during
     * capture. The cache is copied to ARGB_8888 so the copy survives destroyDrawingCache. Returns
     * null if there is no cache or the copy runs out of memory.
     */
    private Bitmap createDragBitmap(View view) {
        Bitmap copy = null;
        if (view instanceof DragItemView) {
            ((DragItemView) view).beginDragState();
        }
        view.setDrawingCacheEnabled(true);
        Bitmap cache = view.getDrawingCache();
        if (null != cache) {
            try {
                copy = cache.copy(Bitmap.Config.ARGB_8888, false);
            } catch (OutOfMemoryError ignored) {
                // 内存不足时不生成截图
            }
        }
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(false);
        if (view instanceof DragItemView) {
            ((DragItemView) view).endDragState();
        }
        return copy;
    }

    private void ensureHandler() {
        if (this.handler == null) {
            this.handler = new Handler();
        }
    }

    private void startDrag() {
        // Runs once per drag: only when armed and not yet started. It also refreshes the scroll
        // zone, since the list height may have changed.
        if (!dragStarted && dragging) {
            listView.handleDragStart((int) touchX, (int) touchY);
            dragStarted = true;
            updateScrollZone();
        }
    }

    @Override
    public void onDrop(int x, int y, SlideAndDragListView.SlideItemCallback callback) {
        // Fades only a visible snapshot; DragShadowFadeListener does the cleanup when the fade
        // ends.
        if (shadowView != null && shadowView.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(shadowView, "alpha", DRAG_ALPHA, 0.0F);
            animator.setDuration(100L);
            animator.addListener(new DragShadowFadeListener());
            animator.start();
        }
    }

    @Override
    public void onDrag(int x, int y, View view, SlideAndDragListView.SlideItemCallback callback) {
        // X stays at the rows' left edge, so the shadow moves only vertically.
        shadowView.setX(offset[0] + listView.getPaddingLeft());
        // With touch y 300 on a row whose top is 260, dragOffsetY is 40; with offset[1] 100, the
        // snapshot top is 360, the row's top in parent space.
        shadowView.setY(y - dragOffsetY + offset[1]);
    }

    @Override
    public boolean onStartDrag(int x, int y, View view) {
        dragBitmap = createDragBitmap(view);

        // Without a snapshot, returns false and the drag is declined.
        if (null == dragBitmap) {
            return false;
        }

        if (view instanceof DragItemView) {
            dragItemView = (DragItemView) view;
            // The row keeps its drag state until the fade listener ends it.
            dragItemView.beginDragState();
        }

        shadowView.setImageBitmap(dragBitmap);
        shadowView.setVisibility(View.VISIBLE);
        shadowView.setAlpha(DRAG_ALPHA);
        shadowView.setX(offset[0] + listView.getPaddingLeft());

        dragOffsetY = y - view.getTop();
        shadowView.setY(y - dragOffsetY + offset[1]);

        return true;
    }

    protected boolean isDragging() {
        return dragging;
    }

    /**
     * Records the touch and downY, tries to start an armed drag, and returns dragging, so the list
     * takes over touches only while a drag is armed.
     */
    protected boolean onInterceptTouch(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) event.getY();
        }
        startDrag();
        return dragging;
    }

    /**
     * 要拖动的view存在parentView中。所以这里计算出listView在parentView中的偏移值，用于drag时的坐标转换。
     */
    protected void computeOffset() {
        // A fresh zeroed array is used so sums from an earlier layout do not build up.
        int[] newOffsets = new int[]{0, 0};
        this.offset = newOffsets;
        sumOffsetToAncestor(listView, parentView, newOffsets);
    }

    protected boolean onTouchEvent(MotionEvent motionEvent) {
        touchX = motionEvent.getX();
        touchY = motionEvent.getY();

        // The last position is still recorded while not dragging, so setDragging(true) can start
        // from it.
        if (!dragging) {
            return false;
        }

        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                startDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                startDrag();
                currentY = y;
                listView.handleDragMove(x, y);
                // For example, with a slop of 16 px the finger must be 64 px from downY before
                // scrolling starts.
                if (!autoScrolling && Math.abs(currentY - downY) >= touchSlop * 4) {
                    autoScrolling = true;
                    ensureHandler();
                    handler.postDelayed(scrollRunnable, scrollDelay);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The handler may not exist yet if no move started scrolling, so it is created
                // before removeCallbacks.
                ensureHandler();
                handler.removeCallbacks(scrollRunnable);
                autoScrolling = false;
                // After the drag ends, both flags are cleared, so the next drag must be armed
                // again through setDragging.
                listView.handleDragEnd(x, y);
                dragging = false;
                dragStarted = false;
                break;
        }
        return dragging;
    }

    /**
     * Adds each view's left/top, walking up parents until ancestorView. If ancestorView is never
     * reached, it sums up to the root.
     */
    private void sumOffsetToAncestor(View child, View ancestorView, int[] offset) {
        // Stops at the ancestor without adding the ancestor's own left/top.
        if (child == ancestorView) {
            return;
        }
        addViewOffset(child, offset);
        if (null != child.getParent()) {
            sumOffsetToAncestor((View) child.getParent(), ancestorView, offset);
        }
    }

    private void addViewOffset(View child, int[] offset) {
        // A child's left/top already lie inside its parent's padding.
        offset[0] += child.getLeft();
        offset[1] += child.getTop();
    }

    /**
     * Arming starts the drag at once from the last recorded touch point; disarming only clears the
     * flag.
     */
    protected void setDragging(boolean dragging) {
        this.dragging = dragging;
        startDrag();
    }

    private class DragShadowFadeListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationEnd(Animator animation) {
            // Once the fade ends, the bitmap is recycled, the snapshot is hidden and emptied, and
            // the row leaves its drag state.
            if (dragBitmap != null) {
                dragBitmap.recycle();
                dragBitmap = null;
            }
            // 隐藏view，当拖动结束的时候
            shadowView.setVisibility(View.GONE);
            // 释放图片内存
            shadowView.setImageBitmap(null);

            if (null != dragItemView) {
                dragItemView.endDragState();
                dragItemView = null;
            }
        }
    }
}
