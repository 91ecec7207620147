/*
 * Abstract ViewHolder base for expandable tree rows; subclasses must report child count and item
 * height, and the expand-change hook does nothing unless overridden.
 */
package com.cyvivan.apk.activity.write.treeview.base;

import android.view.View;

import com.cyvivan.apk.activity.write.treeview.TreeNode;

/**
 * 可展开节点的 ViewHolder 基类
 */
public abstract class ExpandableNodeViewHolder extends NodeViewHolder {

    public ExpandableNodeViewHolder(View itemView) {
        super(itemView);
    }

    public abstract int getChildCount();

    public abstract int getItemHeight();

    public void onExpandChanged(TreeNode node, boolean isExpand) {
    }
}
