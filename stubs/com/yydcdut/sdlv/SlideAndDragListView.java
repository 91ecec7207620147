/*
 * Wraps each adapter view in a row that slides open to a button menu or is dragged to a new place,
 * and reports slides, button clicks, deletes and drags to the set listeners. In this stub the menu
 * only ever sits on the right, so every slide, close and click reports DIRECTION_RIGHT, while the
 * library can also place menu buttons on the left of a row.
 */
package com.yydcdut.sdlv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Stand-in for SlideAndDragListView (com.yydcdut.sdlv), which no registry serves. A ListView whose
 * rows slide to the left to uncover the Menu's buttons, and can be dragged to a new place.
 * <p>
 * A drag starts from startDrag(position), or from a long press on a row when the
 * OnItemLongClickListener does not take it. While the finger moves, each change of row is
 * reported as onDragDropViewMoved(from, to) (the listener moves its data) and the rows are redrawn;
 * a translucent snapshot of the row follows the finger (DragShadowController). Drag positions are
 * adapter positions; slide, menu and delete positions are list positions (header rows counted).
 * <p>
 * A row let go more than half open opens, else it closes; touching another row closes it. The
 * value returned by onMenuItemClick decides what follows the button click: 0 nothing, 1 the row
 * closes, 2 the row is deleted (it folds away, then onItemDeleteAnimationFinished).
 */
public class SlideAndDragListView extends DragListView {

    public interface OnDragDropListener {
        void onDragViewStart(int beginPosition);

        void onDragDropViewMoved(int fromPosition, int toPosition);

        void onDragViewDown(int finalPosition);
    }

    public interface OnSlideListener {
        void onSlideOpen(View view, View parentView, int position, int direction);

        void onSlideClose(View view, View parentView, int position, int direction);
    }

    public interface OnMenuItemClickListener {
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    public interface OnItemDeleteListener {
        void onItemDeleteAnimationFinished(View view, int position);
    }

    /**
     * How the list side of a drag tells this list that the drag started, moved to another row or
     * ended.
     */
    interface SlideItemCallback {
        void onDragStarted(int position);

        void onDragMoved(int fromPosition, int toPosition);

        void onDropped(int position);
    }

    private static final int ACTION_CLOSE = 1;
    private static final int ACTION_DELETE = 2;
    /**
     * The menu sits at the right of the row, uncovered by sliding the row to the left.
     */
    private static final int DIRECTION_RIGHT = -1;
    private static final long SETTLE_DURATION = 150L;

    private Menu menu;
    private SlideAdapter slideAdapter;
    private OnDragDropListener onDragDropListener;
    private OnSlideListener onSlideListener;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnItemDeleteListener onItemDeleteListener;
    private DragShadowController dragController;
    private final int touchSlop;
    private float downX;
    private float downY;
    private DragItemView slideRow;
    private float slideStartOffset;
    private boolean sliding;
    private DragItemView openRow;
    private boolean listTouchCancelled;

    public SlideAndDragListView(Context context) {
        this(context, null);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setSlideItemCallback(new SlideItemCallback() {
            @Override
            public void onDragStarted(int position) {
                if (onDragDropListener != null) {
                    onDragDropListener.onDragViewStart(position);
                }
                refreshRows();
            }

            @Override
            public void onDragMoved(int fromPosition, int toPosition) {
                if (onDragDropListener != null) {
                    onDragDropListener.onDragDropViewMoved(fromPosition, toPosition);
                }
                refreshRows();
            }

            @Override
            public void onDropped(int position) {
                if (onDragDropListener != null) {
                    onDragDropListener.onDragViewDown(position);
                }
                refreshRows();
            }
        });
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
        refreshRows();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (slideAdapter != null) {
            slideAdapter.release();
        }
        slideAdapter = adapter == null ? null : new SlideAdapter(adapter);
        openRow = null;
        super.setAdapter(slideAdapter);
    }

    public void setOnDragDropListener(OnDragDropListener listener) {
        this.onDragDropListener = listener;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        this.onSlideListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.onItemDeleteListener = listener;
    }

    /**
     * A long press the listener does not take starts a drag of that row.
     */
    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        if (listener == null) {
            super.setOnItemLongClickListener(null);
            return;
        }
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener.onItemLongClick(parent, view, position, id)) {
                    return true;
                }
                if (onDragDropListener == null) {
                    return false;
                }
                startDrag(position - getHeaderViewsCount());
                return dragController != null && dragController.isDragging();
            }
        });
    }

    /**
     * Starts dragging the row at this adapter position with the current touch.
     */
    public void startDrag(int position) {
        if (dragController == null || dragController.isDragging()) {
            return;
        }
        if (openRow != null) {
            closeRow(openRow, false);
        }
        setPendingDragPosition(position);
        dragController.computeOffset();
        dragController.setDragging(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (dragController == null) {
            // The snapshot is drawn on the window's content frame, above the list.
            View content = getRootView().findViewById(android.R.id.content);
            ViewGroup parent = content instanceof ViewGroup ? (ViewGroup) content
                    : getRootView() instanceof ViewGroup ? (ViewGroup) getRootView() : null;
            if (parent != null) {
                dragController = new DragShadowController(getContext(), this, parent);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragController != null && dragController.onInterceptTouch(ev)) {
            return true;
        }
        if (trackSlide(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            listTouchCancelled = false;
        }
        if (dragController != null) {
            boolean wasDragging = dragController.isDragging();
            // Also keeps the controller's touch point current for a drag started later.
            dragController.onTouchEvent(ev);
            if (wasDragging) {
                cancelListTouch(ev);
                return true;
            }
        }
        if (trackSlide(ev)) {
            cancelListTouch(ev);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Ends the ListView's own handling of a gesture this list has taken over.
     */
    private void cancelListTouch(MotionEvent ev) {
        if (listTouchCancelled) {
            return;
        }
        listTouchCancelled = true;
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Returns true while the gesture is a row slide.
     */
    private boolean trackSlide(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                sliding = false;
                slideRow = rowAt(ev.getX(), ev.getY());
                if (openRow != null && openRow != slideRow) {
                    closeRow(openRow, true);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!sliding) {
                    if (slideRow == null || menu == null) {
                        return false;
                    }
                    float dx = ev.getX() - downX;
                    if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
                        return false;
                    }
                    sliding = true;
                    slideStartOffset = slideRow.getSlideOffset();
                    downX = ev.getX();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                slideRow.setSlideOffset(limitOffset(slideRow, slideStartOffset + ev.getX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!sliding) {
                    return false;
                }
                sliding = false;
                settle(slideRow);
                return true;
            default:
                return sliding;
        }
    }

    private float limitOffset(DragItemView row, float offset) {
        float furthest = menu.isSlideOver() ? row.getWidth() : row.getMenuWidth();
        return Math.max(-furthest, Math.min(0f, offset));
    }

    private void settle(DragItemView row) {
        int menuWidth = row.getMenuWidth();
        if (menuWidth > 0 && -row.getSlideOffset() >= menuWidth / 2f) {
            animateOffset(row, -menuWidth, null);
            if (!row.isOpen()) {
                row.setOpen(true);
                openRow = row;
                if (onSlideListener != null) {
                    onSlideListener.onSlideOpen(row, this, getPositionForView(row), DIRECTION_RIGHT);
                }
            }
        } else {
            closeRow(row, true);
        }
    }

    private void closeRow(DragItemView row, boolean animate) {
        if (animate) {
            animateOffset(row, 0f, null);
        } else {
            row.setSlideOffset(0f);
        }
        if (openRow == row) {
            openRow = null;
        }
        if (row.isOpen()) {
            row.setOpen(false);
            if (onSlideListener != null) {
                onSlideListener.onSlideClose(row, this, getPositionForView(row), DIRECTION_RIGHT);
            }
        }
    }

    private void animateOffset(final DragItemView row, float to, Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(row.getSlideOffset(), to);
        animator.setDuration(SETTLE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                row.setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    private void onMenuButtonClick(View button) {
        View row = button;
        while (row != null && !(row instanceof DragItemView)) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        if (row == null) {
            return;
        }
        DragItemView itemView = (DragItemView) row;
        int position = getPositionForView(itemView);
        if (position == INVALID_POSITION || onMenuItemClickListener == null) {
            return;
        }
        int action = onMenuItemClickListener.onMenuItemClick(itemView, position, (Integer) button.getTag(), DIRECTION_RIGHT);
        if (action == ACTION_CLOSE) {
            closeRow(itemView, true);
        } else if (action == ACTION_DELETE) {
            deleteRow(itemView, position);
        }
    }

    private void deleteRow(final DragItemView row, final int position) {
        final ViewGroup.LayoutParams params = row.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(row.getHeight(), 0);
        animator.setDuration(SETTLE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                row.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                row.setLayoutParams(params);
                row.setSlideOffset(0f);
                row.setOpen(false);
                if (openRow == row) {
                    openRow = null;
                }
                if (onItemDeleteListener != null) {
                    onItemDeleteListener.onItemDeleteAnimationFinished(row, position);
                }
            }
        });
        animator.start();
    }

    private DragItemView rowAt(float x, float y) {
        Rect hit = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getHitRect(hit);
            if (child instanceof DragItemView && hit.contains((int) x, (int) y)) {
                return (DragItemView) child;
            }
        }
        return null;
    }

    private void refreshRows() {
        if (slideAdapter != null) {
            slideAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts each of the adapter's views into a row that can slide and be dragged.
     */
    private class SlideAdapter extends BaseAdapter {

        private final ListAdapter adapter;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };
        private final View.OnClickListener buttonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuButtonClick(v);
            }
        };

        SlideAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
        }

        void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DragItemView row = convertView instanceof DragItemView
                    ? (DragItemView) convertView : new DragItemView(getContext());
            row.setContentView(adapter.getView(position, row.getContentView(), SlideAndDragListView.this));
            row.bindMenu(menu, buttonClick);
            if (row == openRow) {
                openRow = null;
            }
            row.setOpen(false);
            row.setSlideOffset(0f);
            if (position == getDragPosition()) {
                row.beginDragState();
            } else {
                row.endDragState();
            }
            return row;
        }
    }
}
