package com.yydcdut.sdlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Part of the SlideAndDragListView stand-in (com.yydcdut.sdlv; no registry serves the library).
 * The list side of a row drag, driven by DragShadowController: the drag starts on the row chosen
 * by startDrag (else the row under the finger) unless the drag listener refuses it, then follows
 * the finger from row to row and ends where the finger is let go. Positions are adapter positions.
 */
class DragListView extends ListView {

    private SlideAndDragListeners.ListDragDropListener listDragDropListener;
    private SlideAndDragListView.SlideItemCallback slideItemCallback;
    private int pendingDragPosition = INVALID_POSITION;
    private int dragPosition = INVALID_POSITION;

    DragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void setListDragDropListener(SlideAndDragListeners.ListDragDropListener listener) {
        this.listDragDropListener = listener;
    }

    void setSlideItemCallback(SlideAndDragListView.SlideItemCallback callback) {
        this.slideItemCallback = callback;
    }

    void setPendingDragPosition(int position) {
        this.pendingDragPosition = position;
    }

    /**
     * The adapter position of the dragged row, or INVALID_POSITION when no drag is under way.
     */
    int getDragPosition() {
        return dragPosition;
    }

    void handleDragStart(int x, int y) {
        int position = pendingDragPosition != INVALID_POSITION ? pendingDragPosition : positionAt(y);
        pendingDragPosition = INVALID_POSITION;
        View view = rowView(position);
        if (view == null || listDragDropListener == null || !listDragDropListener.onStartDrag(x, y, view)) {
            return;
        }
        dragPosition = position;
        if (slideItemCallback != null) {
            slideItemCallback.onDragStarted(position);
        }
    }

    void handleDragMove(int x, int y) {
        if (dragPosition == INVALID_POSITION) {
            return;
        }
        View view = rowView(dragPosition);
        if (view != null) {
            listDragDropListener.onDrag(x, y, view, slideItemCallback);
        }
        int target = positionAt(y);
        if (target != INVALID_POSITION && target != dragPosition) {
            int from = dragPosition;
            dragPosition = target;
            if (slideItemCallback != null) {
                slideItemCallback.onDragMoved(from, target);
            }
        }
    }

    void handleDragEnd(int x, int y) {
        if (dragPosition == INVALID_POSITION) {
            return;
        }
        int position = dragPosition;
        dragPosition = INVALID_POSITION;
        listDragDropListener.onDrop(x, y, slideItemCallback);
        if (slideItemCallback != null) {
            slideItemCallback.onDropped(position);
        }
    }

    /**
     * The adapter position of the row at y; above the first or below the last shown row it is
     * that row's.
     */
    private int positionAt(int y) {
        int itemCount = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        if (itemCount <= 0 || getChildCount() == 0) {
            return INVALID_POSITION;
        }
        int listPosition = pointToPosition(getWidth() / 2, y);
        if (listPosition == INVALID_POSITION) {
            listPosition = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        return Math.max(0, Math.min(itemCount - 1, listPosition - getHeaderViewsCount()));
    }

    View rowView(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        return getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
    }
}
