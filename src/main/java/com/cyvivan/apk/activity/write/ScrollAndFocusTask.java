/*
 * Brings a tree node's row on screen and focuses one of its text fields, the title or, with
 * loadBrief, the brief. When the row is already visible the field is focused at once. Otherwise
 * the list jumps to the row and FocusItemTask retries 100 ms later, after layout.
 */
package com.cyvivan.apk.activity.write;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.treeview.TreeNode;

class ScrollAndFocusTask implements Runnable {


    final Activity_outline activity;

    ScrollAndFocusTask(Activity_outline activity, TreeNode node, boolean loadBrief, int cursorPosition) {
        this.activity = activity;
        this.node = node;
        this.loadBrief = loadBrief;
        this.position = cursorPosition;
    }

    final TreeNode node;
    final int position;
    final boolean loadBrief;

    @Override
    public void run() {
        int index = activity.treeAdapter.getNodeAdapter().getNodes().indexOf(node);
        RecyclerView recyclerView = activity.treeAdapter.getRecyclerView();
        if (recyclerView.getLayoutManager() == null) return;
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();

        // The range uses first and last visible positions, so a partly shown row counts as visible
        // and is focused directly.
        if (index >= firstVisible && index <= lastVisible) {
            View itemView = recyclerView.getLayoutManager().findViewByPosition(index);
            if (itemView != null)
                activity.focusEditText((EditText) itemView.findViewById(loadBrief ? R.id.outline_tree_node_item_brief : R.id.outline_tree_node_item_title),position);
        } else {
            layoutManager.scrollToPosition(index);

            // The new task keeps a reference to this one, so the retry uses the same field choice
            // and caret.
            new Handler().postDelayed(new FocusItemTask(this, recyclerView, index), 100);
        }
    }
}
