package com.cyvivan.apk.activity.write.treeview;

import android.text.TextUtils;

import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over a TreeNode tree. The node lists never include the node passed in, only the
 * nodes below it, in display order (each node before its children).
 */
public class TreeUtils {

    public static List<TreeNode> getAllNodes(TreeNode node) {
        List<TreeNode> result = new ArrayList<>();
        if (node != null) {
            collect(node, result);
        }
        return result;
    }

    private static void collect(TreeNode node, List<TreeNode> result) {
        for (TreeNode child : node.getChildren()) {
            result.add(child);
            collect(child, result);
        }
    }

    public static List<TreeNode> getAllDescendants(TreeNode node) {
        return getAllNodes(node);
    }

    public static List<TreeNode> getDescendants(TreeNode node) {
        return getAllNodes(node);
    }

    public static List<TreeNode> collectAllNodes(TreeNode node) {
        return getAllNodes(node);
    }

    public static List<TreeNode> flatten(TreeNode node) {
        return getAllNodes(node);
    }

    /**
     * The first node below the given one whose roles value has the uuid, or null.
     */
    public static TreeNode findNodeByUuid(TreeNode node, String uuid) {
        for (TreeNode item : getAllNodes(node)) {
            if (item.getData() instanceof roles && TextUtils.equals(((roles) item.getData()).getUuid(), uuid)) {
                return item;
            }
        }
        return null;
    }

    public static TreeNode findNode(TreeNode node, String uuid) {
        return findNodeByUuid(node, uuid);
    }

    public static void setExpanded(TreeNode node, boolean expanded) {
        node.setExpanded(expanded);
    }

    /**
     * Stores the order of the parent's children as comma-joined uuids: on the book
     * (role_1st_order) when the parent is the root, else on the parent role (role_order). The row
     * is marked dirty so the order is synced.
     */
    public static void syncParentBook(TreeNode parent, String bookUuid) {
        if (parent == null) {
            return;
        }
        StringBuilder order = new StringBuilder();
        for (TreeNode child : parent.getChildren()) {
            if (order.length() > 0) {
                order.append(",");
            }
            order.append(((roles) child.getData()).getUuid());
        }
        if (parent.getData() instanceof roles) {
            roles role = (roles) parent.getData();
            role.setRole_order(order.toString());
            DataSyncManager.getInstance().updateDirtyModel(role, false);
        } else {
            book_details book = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUuid);
            if (book == null) {
                return;
            }
            book.setRole_1st_order(order.toString());
            DataSyncManager.getInstance().updateDirtyModel(book, false);
        }
    }

    public static void persistNode(TreeNode parent, String bookUuid) {
        syncParentBook(parent, bookUuid);
    }
}
