/*
 * Shows a read-only role-relationship graph for the data key passed to setData. onCreateView binds
 * the views, sets up the canvas and tries loadIfNeeded; setData may arrive before or after the
 * view exists, so loadIfNeeded is also exposed for a caller to retry once the key is set. A load
 * pulls role nodes from DataSyncManager into the canvas, and a posted refresh then fits the graph
 * and updates the status and empty-state labels. Of the canvas callbacks, only view changes are
 * acted on, and they refresh the status text.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.LoadingDialog;
import com.cyvivan.apk.activity.write.relationship.RoleRelationshipView;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.List;

import event.MessageEvent;

public class Fragment_analyzer_Relation extends Fragment implements RelationAnalyzerView, RoleRelationshipView.RelationshipListener {

    /**
     * Handle returned by ButterKnife.bind and released in onDestroyView; after that the bound view
     * fields are null.
     */
    Unbinder unbinder;
    /**
     * 加载对话框
     */
    private LoadingDialog loadingDialog;

    @BindView(R.id.analyzer_role_relationship_canvas)
    RoleRelationshipView canvas;
    @BindView(R.id.analyzer_role_relationship_info)
    TextView infoLB;
    @BindView(R.id.analyzer_role_relationship_empty_text)
    TextView emptyTipLB;

    /**
     * Key passed to DataSyncManager.getRoleNodes; no load happens while it is null or empty.
     */
    private String data;
    /**
     * Set after a successful load and cleared in onDestroyView, so a recreated view loads again.
     */
    private boolean dataLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_analyer_relation, container, false);
        unbinder = ButterKnife.bind(this, root);

        // The fragment receives the canvas callbacks, and readOnly and gridVisible are set before
        // any data reaches the canvas.
        canvas.listener = this;
        canvas.readOnly = true;
        canvas.gridVisible = true;
        // Loads here only if setData already supplied a key; otherwise a later loadIfNeeded call
        // does the work.
        loadIfNeeded();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once unbound, the view fields are null, which is why loadIfNeeded and the label helpers
        // null-check them.
        unbinder.unbind();
        dataLoaded = false;
    }

    /**
     * 消息订阅
     *
     * @param messageEvent 消息
     */
    @Override
    public void onMessage(MessageEvent messageEvent) {

    }

    @Override
    public void loadIfNeeded() {
        // Runs at most once per view, because dataLoaded is reset only when the view is destroyed.
        // It needs a bound canvas and a non-empty data key.
        if (dataLoaded || canvas == null || TextUtils.isEmpty(data)) {
            return;
        }
        DataSyncManager dm = DataSyncManager.getInstance();
        // The canvas receives its own ArrayList holding the returned nodes.
        List<RoleRelationshipView.NodeItem> roles = new ArrayList<>(dm.getRoleNodes(data));
        canvas.setRelationData(roles, "");
        // fitToContent is posted so it runs after the current UI-thread work; the labels are
        // updated at once and again inside refreshView after fitting.
        canvas.post(this::refreshView);
        updateInfoText();
        updateEmptyTip();
        dataLoaded = true;
    }

    @Override
    public void onBlankTap(RoleRelationshipView view, PointF screenPoint, PointF worldPoint) {
    }

    @Override
    public void onEdgeClicked(RoleRelationshipView view, RoleRelationshipView.Edge edge) {
    }

    @Override
    public void onLinkCreated(RoleRelationshipView view, RoleRelationshipView.NodeItem source, RoleRelationshipView.NodeItem target, @Nullable RoleRelationshipView.Edge edge) {
    }

    @Override
    public void onDetachRequested(RoleRelationshipView view, RoleRelationshipView.NodeItem node, int world) {
    }

    @Override
    public void onStylusDetected(RoleRelationshipView view) {
    }

    @Override
    public void onSelectionCleared(RoleRelationshipView view) {
    }

    @Override
    public void onViewChanged(RoleRelationshipView view) {
        // Keeps the status label in step with each change the canvas reports.
        updateInfoText();
    }

    private void refreshView() {
        canvas.fitToContent();
        updateInfoText();
        updateEmptyTip();
    }

    private void updateInfoText() {
        if (infoLB != null && canvas != null) {
            infoLB.setText(canvas.getStatusText());
        }
    }

    private void updateEmptyTip() {
        if (emptyTipLB != null && canvas != null) {
            // For example, a load that yields 0 nodes shows the tip, while 3 nodes hide it with
            // GONE.
            emptyTipLB.setVisibility(canvas.getNodeCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }


    public void dismissLoading() {
        if (!TOOLS.isNullOrEmpty(loadingDialog)) {
            loadingDialog.cancel();
        }
    }

    public void showLoading() {
        // The dialog is built on first use and reused on later calls.
        if (TOOLS.isNullOrEmpty(loadingDialog)) {
            loadingDialog = new LoadingDialog.Builder(getContext())
                    .setMessage("请稍等…")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .create();
        }
        loadingDialog.show();
    }

    @Override
    public void setData(String data) {
        this.data = data;
    }
}
