/*
 * Moves the cursor into a node's title after a tree change. If the target adapter position is
 * already on screen, its row's title is focused at once at the given offset; otherwise the list
 * scrolls there first and FocusNodeTitleRunnable is posted to focus the row once the scroll has
 * laid it out.
 */
package com.cyvivan.apk.activity.write.treeview;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvivan.apk.R;

class ScrollToNodeRunnable implements Runnable {
    final OutlineNodeViewHolder holder;
    final RecyclerView recyclerView;
    final int position;
    final int selection;

    ScrollToNodeRunnable(OutlineNodeViewHolder holder, RecyclerView recyclerView, int position, int selection) {
        this.holder = holder;
        this.recyclerView = recyclerView;
        this.position = position;
        this.selection = selection;
    }

    public void run() {

        if (recyclerView.getLayoutManager() == null) {
            return;
        }

        // The cast requires the RecyclerView to use a LinearLayoutManager, whose reported visible
        // range decides which path runs.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        // 判断所需位置是否可见，如果可立即定位到编辑模式
        if (position >= first && position <= last) {
            View view = recyclerView.getLayoutManager().findViewByPosition(this.position);
            if (view != null) {
                EditText editText = view.findViewById(R.id.outline_tree_node_item_title);
                holder.focusEditText(editText, selection);
            }
        } else {
            layoutManager.scrollToPosition(position);
            recyclerView.post(new FocusNodeTitleRunnable(this));
        }
    }
}
