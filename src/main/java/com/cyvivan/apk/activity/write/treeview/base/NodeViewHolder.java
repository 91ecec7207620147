/*
 * RecyclerView ViewHolder base for tree rows: subclasses bind a node, and may override the check
 * hook and indent, which default to doing nothing and zero.
 */
package com.cyvivan.apk.activity.write.treeview.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.activity.write.treeview.TreeView;

/**
 * 节点 ViewHolder 基类
 */
public abstract class NodeViewHolder extends RecyclerView.ViewHolder {

    protected TreeView treeView;

    public NodeViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Gives subclasses the owning TreeView; the field stays null until this is called.
     */
    public void setTreeView(TreeView treeView) {
        this.treeView = treeView;
    }

    public abstract void bindNode(TreeNode node);

    public void onNodeChecked(TreeNode node, boolean isChecked) {
    }

    public int getIndent() {
        return 0;
    }
}
