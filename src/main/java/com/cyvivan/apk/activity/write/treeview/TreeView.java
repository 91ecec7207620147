package com.cyvivan.apk.activity.write.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.treeview.base.NodeViewHolder;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.roles;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a TreeNode tree as a list of OutlineNodeViewHolder rows in its own RecyclerView: each
 * node, then the children of the expanded ones. The root itself is not shown. A bound menu layout
 * is shown while a node is being edited and hidden when the selection is cleared.
 */
public class TreeView {

    public final TreeNode nodes;
    public final Context context;
    public final String bookUuid;
    /**
     * The node whose title or brief last took focus, until the selection is cleared.
     */
    public TreeNode selectedNode;

    private final RecyclerView recyclerView;
    private final NodeAdapter adapter;
    private View menuLayout;
    /**
     * True while a row's dot is held down; the list does not scroll meanwhile.
     */
    private boolean touchHold;

    public TreeView(TreeNode root, Context context, String bookUuid) {
        this.nodes = root;
        this.context = context;
        this.bookUuid = bookUuid;
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return !touchHold && super.canScrollVertically();
            }
        });
        adapter = new NodeAdapter();
        recyclerView.setAdapter(adapter);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public NodeAdapter getAdapter() {
        return adapter;
    }

    public NodeAdapter getNodeAdapter() {
        return adapter;
    }

    public void bindMenuLayout(View menuLayout) {
        this.menuLayout = menuLayout;
        menuLayout.setVisibility(View.GONE);
    }

    public View getHeaderView() {
        return menuLayout;
    }

    /**
     * The list's vertical scroll offset in pixels.
     */
    public int getScrollPosition() {
        return recyclerView.computeVerticalScrollOffset();
    }

    public void setTouchHold(boolean hold) {
        touchHold = hold;
    }

    public void beginEditing() {
        if (menuLayout != null) {
            menuLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A node that takes focus becomes the selected node; losing focus (null) keeps the selection.
     */
    public void setFocusedNode(TreeNode node) {
        if (node != null) {
            selectedNode = node;
        }
    }

    public void notifySelection() {
        if (selectedNode != null) {
            beginEditing();
        }
    }

    public void clearSelection() {
        selectedNode = null;
        if (menuLayout != null) {
            menuLayout.setVisibility(View.GONE);
        }
    }

    public void cancelSelection() {
        clearSelection();
    }

    /**
     * Rebuilds the shown list from the tree.
     */
    public void refresh() {
        adapter.nodeList.clear();
        addVisible(nodes, adapter.nodeList);
        adapter.notifyDataSetChanged();
    }

    private static void addVisible(TreeNode parent, List<TreeNode> list) {
        for (TreeNode child : parent.getChildren()) {
            list.add(child);
            if (child.isChecked()) {
                addVisible(child, list);
            }
        }
    }

    /**
     * Opens or folds a node from its dot and keeps the state on its role.
     */
    public void detachNode(TreeNode node) {
        setExpandedAndSave(node, !node.isChecked());
        refresh();
    }

    public void expandNode(TreeNode node) {
        setExpandedAndSave(node, true);
        refresh();
    }

    /**
     * Expands every node down to the level, so the nodes one level below it are shown.
     */
    public void expandToLevel(int level) {
        for (TreeNode node : TreeUtils.getAllNodes(nodes)) {
            if (node.getLevel() <= level && !node.isChecked()) {
                setExpandedAndSave(node, true);
            }
        }
        refresh();
    }

    /**
     * Folds every node at the level and below, so nothing deeper than the level is shown.
     */
    public void collapseToLevel(int level) {
        for (TreeNode node : TreeUtils.getAllNodes(nodes)) {
            if (node.getLevel() >= level && node.isChecked()) {
                setExpandedAndSave(node, false);
            }
        }
        refresh();
    }

    /**
     * The expanded state is a view setting: it is written without marking the role dirty.
     */
    private static void setExpandedAndSave(TreeNode node, boolean expanded) {
        node.setExpanded(expanded);
        if (node.getData() instanceof roles && DataSyncManager.getInstance().daoSession != null) {
            DataSyncManager.getInstance().daoSession.update(node.getData());
        }
    }

    public void insertNodeBefore(TreeNode node, TreeNode newNode) {
        TreeNode parent = node.getParent();
        parent.insertChild(parent.getChildren().indexOf(node), newNode);
        refresh();
    }

    public void insertNodeAfter(TreeNode node, TreeNode newNode) {
        TreeNode parent = node.getParent();
        parent.insertChild(parent.getChildren().indexOf(node) + 1, newNode);
        refresh();
    }

    public void attachChild(TreeNode parent, TreeNode child) {
        parent.addChild(child);
    }

    /**
     * Puts the node right after the given node, among that node's siblings.
     */
    public void relinkNode(TreeNode previous, TreeNode node) {
        TreeNode parent = previous.getParent();
        parent.insertChild(parent.getChildren().indexOf(previous) + 1, node);
        refresh();
    }

    public void removeNode(TreeNode node) {
        if (node.getParent() != null) {
            node.getParent().removeChild(node);
        }
        if (node == selectedNode) {
            selectedNode = null;
        }
        refresh();
    }

    public void deleteNode(TreeNode node) {
        removeNode(node);
    }

    public class NodeAdapter extends RecyclerView.Adapter<NodeViewHolder> {

        private final List<TreeNode> nodeList = new ArrayList<>();

        public List<TreeNode> getNodes() {
            return nodeList;
        }

        public List<TreeNode> getNodeList() {
            return nodeList;
        }

        @NonNull
        @Override
        public NodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.outline_tree_node_item, parent, false);
            NodeViewHolder holder = new OutlineNodeViewHolder(view);
            holder.setTreeView(TreeView.this);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull NodeViewHolder holder, int position) {
            TreeNode node = nodeList.get(position);
            // A recycled row no longer belongs to the node it showed before.
            for (TreeNode item : nodeList) {
                if (item.getView() == holder.itemView) {
                    item.setView(null);
                }
            }
            node.setView(holder.itemView);
            holder.bindNode(node);
        }

        @Override
        public int getItemCount() {
            return nodeList.size();
        }
    }
}
