/*
 * Runs after ScrollToNodeRunnable scrolls the list: finds the row now at the stored position and
 * focuses its title at the stored cursor offset, and does nothing if that row is still not laid
 * out.
 */
package com.cyvivan.apk.activity.write.treeview;

import android.view.View;
import android.widget.EditText;

import com.cyvivan.apk.R;

class FocusNodeTitleRunnable implements Runnable {
    final ScrollToNodeRunnable parent;

    FocusNodeTitleRunnable(ScrollToNodeRunnable parent) {
        this.parent = parent;
    }

    public void run() {
        View view = parent.recyclerView.getLayoutManager().findViewByPosition(parent.position);
        if (view != null) {
            EditText editText = view.findViewById(R.id.outline_tree_node_item_title);
            parent.holder.focusEditText(editText, parent.selection);
        }
    }
}
