/*
 * Callback contract for tree nodes: expanding, collapsing, selecting by node or position,
 * removing, clearing, reparenting, and listing the visible nodes.
 */
package com.cyvivan.apk.activity.write.treeview.base;

import com.cyvivan.apk.activity.write.treeview.TreeNode;

import java.util.List;

/**
 * 树节点操作回调接口
 */

public interface TreeNodeCallback {

    void expandNode(TreeNode node);

    void collapseNode(TreeNode node);

    void collapseAll();

    void selectNode(TreeNode node);

    void removeNode(TreeNode node);

    void removeNodeAt(int position);

    void clearAll();

    void selectPosition(int position);

    List<TreeNode> getVisibleNodes();

    void moveNode(TreeNode parent, TreeNode child);
}
