package com.cyvivan.apk.activity.write.treeview;

import android.view.View;

import com.cyvivan.apk.model.sync.roles;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the outline tree. The value is usually a roles row. The root made by createRoot has
 * no value and level -1, so its children are the top-level nodes at level 0. A node is "checked"
 * while it is expanded, i.e. while its children are shown.
 */
public class TreeNode {

    private Object value;
    private int level;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private boolean expanded;
    private boolean highlighted;
    private boolean needsRefresh;
    private int sortIndex;
    /**
     * The row view while the node is bound to one, set by the tree adapter.
     */
    private View view;

    /**
     * A roles value starts expanded when its is_expand is 1.
     */
    public TreeNode(Object value, int level) {
        this.value = value;
        this.level = level;
        if (value instanceof roles) {
            this.expanded = ((roles) value).getIs_expand() == 1L;
        }
    }

    public static TreeNode createRoot() {
        TreeNode root = new TreeNode(null, -1);
        root.expanded = true;
        return root;
    }

    public static TreeNode newRoot() {
        return createRoot();
    }

    public static TreeNode root() {
        return createRoot();
    }

    /**
     * Copies the node and its whole subtree. The copies share the values but have no parent until
     * they are attached somewhere.
     */
    public static TreeNode copyNode(TreeNode node) {
        TreeNode copy = new TreeNode(node.value, node.level);
        copy.expanded = node.expanded;
        copy.highlighted = node.highlighted;
        copy.sortIndex = node.sortIndex;
        for (TreeNode child : node.children) {
            copy.addChild(copyNode(child));
        }
        return copy;
    }

    public void addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
    }

    public void removeChild(TreeNode child) {
        if (children.remove(child)) {
            child.parent = null;
        }
    }

    /**
     * Inserts a child at a position among the siblings, used by the tree view's insert and relink.
     */
    void insertChild(int position, TreeNode child) {
        child.parent = this;
        children.add(position, child);
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public TreeNode getParent() {
        return parent;
    }

    public Object getData() {
        return value;
    }

    public Object getValue() {
        return value;
    }

    public void setData(Object value) {
        this.value = value;
    }

    public int getLevel() {
        return level;
    }

    public int getDepth() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Position among the siblings counted from 1; 0 for a node without a parent.
     */
    public int getIndex() {
        if (parent == null) {
            return 0;
        }
        return parent.children.indexOf(this) + 1;
    }

    public View getView() {
        return view;
    }

    void setView(View view) {
        this.view = view;
    }

    /**
     * Also keeps the role's is_expand in step, so a tree rebuilt from the same rows opens the same
     * way.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (value instanceof roles) {
            ((roles) value).setIs_expand(expanded ? 1L : 0L);
        }
    }

    public boolean isChecked() {
        return expanded;
    }

    /**
     * Only a node with children can be opened or folded from its dot.
     */
    public boolean isDraggable() {
        return !children.isEmpty();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }
}
