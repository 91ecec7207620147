/*
 * Hosts the relationship canvas for one book. It reads book_uuid and an optional selectedUUID,
 * loads nodes from DataSyncManager into RoleRelationshipView, and answers the view's callbacks
 * with dialogs. Each change is stored by saveNode, which replaces the role's role_relationship
 * JSON with a nodeOnly position record followed by the node's outgoing relationships, then marks
 * the role dirty. Relationship edits change a node's relationships list in place;
 * canvas.rebuildEdges then redraws the lines and updateLabels refreshes the status text and empty
 * hint. Dragged positions are written only in onPause, through takeNodesMoved.
 */
package com.cyvivan.apk.activity.write.relationship;

import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.roles;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import event.MessageEvent;

/**
 * 关系图谱：书中情报之间的关系画布。点空白处把一个情报放上画布，选中情报后拖到另一个情报上
 * 新建关系，点关系标签修改或删除，长按已选情报把它移出图谱。每个情报的关系（及它在画布上的
 * 位置，一条 nodeOnly 记录）存在该情报的 role_relationship 里。
 * extras：book_uuid（必需）、selectedUUID（可为空，打开时选中的情报）。
 */
public class Activity_RoleRelationship extends Activity_base implements RoleRelationshipView.RelationshipListener {

    /**
     * Book whose roles fill the graph; without it the activity finishes during setup.
     */
    private String bookUuid;
    /**
     * May be null or empty; when set, that role is selected and added to the graph if it is not
     * already there.
     */
    private String selectedUuid;
    private RoleRelationshipView canvas;
    private TextView infoLB;
    private TextView emptyTipLB;
    /**
     * The most recent AlertDialog (add-role list or detach confirmation), kept so onDestroy can
     * dismiss it.
     */
    private AlertDialog roleDialog;

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_role_relationship);
        bookUuid = getIntent().getStringExtra("book_uuid");
        selectedUuid = getIntent().getStringExtra("selectedUUID");
        // Returning here leaves canvas null, which is why onPause checks canvas before using it.
        if (TextUtils.isEmpty(bookUuid)) {
            Toasty.error(getBaseContext(), "没有提供书籍ID", Toast.LENGTH_SHORT, true).show();
            finish();
            return;
        }
        canvas = findViewById(R.id.role_relationship_canvas);
        infoLB = findViewById(R.id.role_relationship_info);
        emptyTipLB = findViewById(R.id.role_relationship_empty_text);
        ImageButton backBtn = findViewById(R.id.role_relationship_back_btn);
        backBtn.setOnClickListener(v -> finish());

        // Set before loadGraph so the notifyViewChanged inside setRelationData already reaches
        // updateLabels.
        canvas.listener = this;
        canvas.gridVisible = true;
        loadGraph();
    }

    /**
     * 读取图谱；selectedUUID 指定的情报不在图上时先把它放上去。
     */
    private void loadGraph() {
        List<RoleRelationshipView.NodeItem> nodes = new ArrayList<>(DataSyncManager.getInstance().getRoleNodes(bookUuid));
        canvas.setRelationData(nodes, selectedUuid);
        // If the requested role is missing from the graph, it is added with no world point.
        // placeUnpositioned counts only unplaced nodes, so this lone node lands at world (0, 0).
        if (!TextUtils.isEmpty(selectedUuid) && canvas.findNode(selectedUuid) == null) {
            roles role = findRole(selectedUuid);
            if (role != null) {
                RoleRelationshipView.NodeItem node = new RoleRelationshipView.NodeItem(role.getUuid(),
                        DataSyncManager.getInstance().truncateIfNotVip(role.getTitle()));
                canvas.addNode(node, null);
                // Writing the nodeOnly record at once keeps the role on the graph when the
                // activity is reopened.
                saveNode(node);
                // The first setRelationData could not resolve the selection because the node did
                // not exist yet; running it again selects the new node.
                canvas.setRelationData(new ArrayList<>(canvas.getNodes()), selectedUuid);
            }
        }
        // Posted so the fit runs after layout; fitToContent also defers itself while the view
        // still has zero size.
        canvas.post(canvas::fitToContent);
        updateLabels();
    }

    private void updateLabels() {
        if (infoLB != null) {
            infoLB.setText(canvas.getStatusText());
        }
        if (emptyTipLB != null) {
            emptyTipLB.setVisibility(canvas.getNodeCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Nullable
    private roles findRole(String uuid) {
        Object item = DataSyncManager.getInstance().findItemByUuid(uuid);
        // Only non-deleted roles (is_delete == 0) are returned; any other item type, or a deleted
        // role, gives null.
        if (item instanceof roles && ((roles) item).getIs_delete() == 0) {
            return (roles) item;
        }
        return null;
    }

    /**
     * 把结点的位置和它发出的关系写回该情报。
     */
    private void saveNode(RoleRelationshipView.NodeItem node) {
        // A role that is missing or deleted is not written; its node then changes only in memory.
        roles role = findRole(node.uuid);
        if (role == null) {
            return;
        }
        // The whole field is rebuilt each time, position record first, so node.relationships is
        // the only source of the stored relationships.
        List<Relationship> list = new ArrayList<>();
        list.add(Relationship.createNodeOnly(node.uuid, node.getPoints()));
        list.addAll(node.relationships);
        role.setRole_relationship(Relationship.listToJson(list));
        DataSyncManager.getInstance().updateDirtyModel(role, true);
    }

    // =====================================================================================
    // 画布回调
    // =====================================================================================

    /**
     * 点空白处：列出尚未上图的情报，选中的情报放在点击处。
     */
    @Override
    public void onBlankTap(RoleRelationshipView view, PointF screenPoint, PointF worldPoint) {
        List<roles> candidates = new ArrayList<>();
        // Candidates are the book's roles from RoleTree whose uuid has no node on the canvas.
        for (roles role : new RoleTree(bookUuid).getRoles()) {
            if (canvas.findNode(role.getUuid()) == null) {
                candidates.add(role);
            }
        }
        if (candidates.isEmpty()) {
            DataSyncManager.getInstance().showToast("所有情报都已在图谱中", DataSyncManager.TOAST_INFO);
            return;
        }
        String[] names = new String[candidates.size()];
        for (int i = 0; i < candidates.size(); i++) {
            names[i] = DataSyncManager.getInstance().truncateIfNotVip(candidates.get(i).getTitle());
        }
        roleDialog = new AlertDialog.Builder(this)
                .setTitle("添加情报到图谱")
                .setItems(names, (dialog, which) -> {
                    roles role = candidates.get(which);
                    RoleRelationshipView.NodeItem node = new RoleRelationshipView.NodeItem(role.getUuid(), names[which]);
                    canvas.addNode(node, worldPoint);
                    saveNode(node);
                    updateLabels();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onEdgeClicked(RoleRelationshipView view, RoleRelationshipView.Edge edge) {
        showRelationDialog(edge.source, edge.target, edge);
    }

    @Override
    public void onLinkCreated(RoleRelationshipView view, RoleRelationshipView.NodeItem source, RoleRelationshipView.NodeItem target, @Nullable RoleRelationshipView.Edge edge) {
        showRelationDialog(source, target, edge);
    }

    /**
     * 新建（edge 为 null）或修改一条 source→target 的关系。
     */
    private void showRelationDialog(RoleRelationshipView.NodeItem source, RoleRelationshipView.NodeItem target, @Nullable RoleRelationshipView.Edge edge) {
        RelationshipInputDialog dialog = new RelationshipInputDialog();
        // old is the same object held in source.relationships, so editing its fields changes the
        // stored entry directly; null means a new relationship.
        Relationship old = edge == null ? null : edge.relationship;
        // The last argument is true only when an existing relationship is being edited.
        dialog.setInitialValues(source.title, target.title,
                old == null ? "" : old.title,
                old == null ? "" : old.brief,
                old != null && old.disArrow,
                old != null);
        dialog.setListener(new RelationshipInputDialog.RelationshipActionListener() {
            @Override
            public void onSubmit(String title, String brief, boolean disArrow) {
                if (old == null) {
                    // The view passes the existing edge when a drag repeats a link, so a second
                    // drag edits the relationship instead of adding a duplicate.
                    source.relationships.add(Relationship.create(target.uuid, title, brief, disArrow));
                } else {
                    old.title = title;
                    old.brief = brief;
                    old.disArrow = disArrow;
                }
                saveNode(source);
                // 目标情报也记下自己在画布上的位置，使它留在图谱中
                saveNode(target);
                canvas.rebuildEdges();
                updateLabels();
            }

            @Override
            public void onDelete() {
                if (old != null) {
                    // Only the source needs saving, because relationships are stored on the node
                    // that sends them.
                    source.relationships.remove(old);
                    saveNode(source);
                    canvas.rebuildEdges();
                    updateLabels();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "RelationshipInputDialog");
    }

    /**
     * 长按已选情报：确认后把它移出图谱，同时删除与它相关的全部关系。
     */
    @Override
    public void onDetachRequested(RoleRelationshipView view, RoleRelationshipView.NodeItem node, int index) {
        roleDialog = new AlertDialog.Builder(this)
                .setTitle("移出图谱")
                .setMessage("将「" + node.title + "」移出图谱，并删除与它相关的关系？")
                .setPositiveButton("移出", (dialog, which) -> {
                    // Nodes pointing at the removed role must be found before removeNode strips
                    // those entries; afterwards each one is saved so the removal is persisted.
                    List<RoleRelationshipView.NodeItem> affected = new ArrayList<>();
                    for (RoleRelationshipView.NodeItem other : canvas.getNodes()) {
                        for (Relationship r : other.relationships) {
                            if (node.uuid.equals(r.targetId)) {
                                affected.add(other);
                                break;
                            }
                        }
                    }
                    canvas.removeNode(node);
                    for (RoleRelationshipView.NodeItem other : affected) {
                        saveNode(other);
                    }
                    roles role = findRole(node.uuid);
                    if (role != null) {
                        // Clearing the field drops both the role's position record and its
                        // outgoing relationships.
                        role.setRole_relationship("");
                        DataSyncManager.getInstance().updateDirtyModel(role, true);
                    }
                    updateLabels();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onStylusDetected(RoleRelationshipView view) {
        DataSyncManager.getInstance().showToast("手写笔：从情报直接拖到另一情报即可建立关系", DataSyncManager.TOAST_INFO);
    }

    @Override
    public void onSelectionCleared(RoleRelationshipView view) {
    }

    @Override
    public void onViewChanged(RoleRelationshipView view) {
        updateLabels();
    }

    /**
     * 拖动过的情报位置在离开时保存。
     */
    @Override
    protected void onPause() {
        super.onPause();
        // takeNodesMoved also clears the flag, so a pause after no drag writes nothing; after any
        // drag every node is saved, not only the moved ones.
        if (canvas != null && canvas.takeNodesMoved()) {
            for (RoleRelationshipView.NodeItem node : canvas.getNodes()) {
                saveNode(node);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed so the dialog does not outlive the activity's window.
        if (roleDialog != null && roleDialog.isShowing()) {
            roleDialog.dismiss();
        }
        roleDialog = null;
        super.onDestroy();
    }

    @Override
    public void getMsgDone(MessageEvent messageEvent) {
    }
}
