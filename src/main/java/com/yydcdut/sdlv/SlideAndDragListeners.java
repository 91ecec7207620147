/*
 * Groups the callback interfaces of the slide-and-drag list. They cover item click and long-click
 * by position, the drag-drop steps (start, move, drop with coordinates) and scroll callbacks that
 * mirror AbsListView's scroll listener.
 */
package com.yydcdut.sdlv;

import android.view.View;
import android.widget.AbsListView;

interface SlideAndDragListeners {

    interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    interface ItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    interface ListDragDropListener {
        /**
         * Returning false declines the drag, as DragShadowController does when it cannot snapshot
         * the row.
         */
        boolean onStartDrag(int x, int y, View view);

        void onDrag(int x, int y, View view, SlideAndDragListView.SlideItemCallback callback);

        void onDrop(int x, int y, SlideAndDragListView.SlideItemCallback callback);
    }

    interface ListScrollListener {
        void onScrollStateChanged(AbsListView view, int scrollState);

        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }
}
