/*
 * Second step of the scroll-and-focus flow. After ScrollAndFocusTask has scrolled a row into
 * place, this runnable looks up the row's view and focuses its title or brief at the stored caret.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvivan.apk.R;

class FocusItemTask implements Runnable {
        private final ScrollAndFocusTask task;

        FocusItemTask(ScrollAndFocusTask task, RecyclerView rv, int position) {
            recyclerView = rv;
            this.task = task;
            this.position = position;
        }

        final RecyclerView recyclerView;
        final int position;

        @Override
        public void run() {
            View itemView = recyclerView.getLayoutManager().findViewByPosition(position);
            // If the row still has no view, nothing is focused.
            if (itemView != null)
                task.activity.focusEditText((EditText) itemView.findViewById(task.loadBrief ? R.id.outline_tree_node_item_brief : R.id.outline_tree_node_item_title), task.position);
        }
    }
