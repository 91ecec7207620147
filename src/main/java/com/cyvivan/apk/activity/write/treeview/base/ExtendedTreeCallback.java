/*
 * Extends the tree node callback with expanding everything, inserting and deleting nodes,
 * refreshing, and listing every node.
 */
package com.cyvivan.apk.activity.write.treeview.base;

import com.cyvivan.apk.activity.write.treeview.TreeNode;

import java.util.List;

public interface ExtendedTreeCallback extends TreeNodeCallback {

    void expandAll();

    void insertNode(TreeNode parent);

    void deleteNode(TreeNode node);

    void refreshTree();

    List<TreeNode> getAllNodes();
}
