/*
 * Shows a full-width dialog for adding or editing a relationship's title, brief and arrow switch.
 * Callers set the listener and initial values before showing it, because onCreateView copies those
 * fields into the views only once. Commit validates the trimmed text and passes it to the
 * listener's onSubmit. Delete, visible only in edit mode, calls onDelete, and cancel just closes
 * the dialog. The keyboard opens on the title field.
 */
package com.cyvivan.apk.activity.write.relationship;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;

public class RelationshipInputDialog extends DialogFragment {
    /**
     * Optional; without a listener, submit and delete only close the dialog.
     */
    private RelationshipActionListener listener;
    /**
     * These values are shown by onCreateView and are filled in through setInitialValues.
     */
    private String sourceTitle = "";
    private String targetTitle = "";
    private String title = "";
    private String brief = "";
    private boolean disArrow = false;
    /**
     * Chooses the heading text and whether the delete button is visible.
     */
    private boolean editMode = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_input_role_relationship_graph, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // ADJUST_RESIZE lets the window shrink above the keyboard. onStart applies these window
        // settings again.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        TextView intro = view.findViewById(R.id.pop_input_relation_intro);
        TextView sourceTitleView = view.findViewById(R.id.pop_input_relation_source_title);
        TextView targetTitleView = view.findViewById(R.id.pop_input_relation_target_title);
        EditText titleInput = view.findViewById(R.id.pop_input_relation_title);
        EditText briefInput = view.findViewById(R.id.pop_input_relation_brief);
        Switch disArrowSwitch = view.findViewById(R.id.pop_input_relation_dis_arrow);
        Button deleteButton = view.findViewById(R.id.pop_input_relation_del);
        Button cancelButton = view.findViewById(R.id.pop_input_relation_cancel);
        Button commitButton = view.findViewById(R.id.pop_input_relation_commit);

        intro.setText(editMode ? "修改关系" : "新增关系");
        sourceTitleView.setText(sourceTitle);
        targetTitleView.setText(targetTitle);
        titleInput.setText(title);
        briefInput.setText(brief);
        disArrowSwitch.setChecked(disArrow);
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);

        cancelButton.setOnClickListener(this::dismissDialog);
        // The lambda captures the input views, so submit reads their text at click time.
        commitButton.setOnClickListener(v -> submit(titleInput, briefInput, disArrowSwitch, v));
        deleteButton.setOnClickListener(this::deleteRelationship);

        titleInput.requestFocus();
        // Posting waits until the view is attached before asking for the keyboard. requireActivity
        // in showKeyboard throws if the fragment has been detached by then.
        titleInput.post(() -> showKeyboard(titleInput));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // The width comes from the activity's display metrics in pixels.
        params.width = displayMetrics.widthPixels;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    private void dismissDialog(View view) {
        dismiss();
    }

    /**
     * Checks run on the trimmed text and stop at the first failure with an error toast, leaving
     * the dialog open. The checks are, in order: an empty title, a title over 20 characters, and a
     * brief over 300 characters. Example: a 21-character title fails, while 20 passes.
     */
    private void submit(EditText titleInput, EditText briefInput, Switch disArrowSwitch, View button) {
        String nextTitle = titleInput.getText().toString().trim();
        String nextBrief = briefInput.getText().toString().trim();
        if (TextUtils.isEmpty(nextTitle)) {
            DataSyncManager.getInstance().showToast("请输入关系标题", DataSyncManager.TOAST_ERROR);
            return;
        }
        // length counts UTF-16 units, so each common CJK character counts as one.
        if (nextTitle.length() > 20) {
            DataSyncManager.getInstance().showToast("关系标题最多20字", DataSyncManager.TOAST_ERROR);
            return;
        }
        if (nextBrief.length() > 300) {
            DataSyncManager.getInstance().showToast("关系简介最多300字", DataSyncManager.TOAST_ERROR);
            return;
        }
        // After a valid submit the dialog closes whether or not a listener is set.
        if (listener != null) {
            listener.onSubmit(nextTitle, nextBrief, disArrowSwitch.isChecked());
        }
        dismiss();
    }

    /**
     * There is no confirmation step; onDelete is called and the dialog closes at once.
     */
    private void deleteRelationship(View view) {
        if (listener != null) {
            listener.onDelete();
        }
        dismiss();
    }

    /**
     * SHOW_IMPLICIT requests the keyboard without forcing it open.
     */
    private void showKeyboard(EditText input) {
        InputMethodManager imm = (InputMethodManager) requireActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The listener is a plain field with no saved state, so a recreated dialog starts without it.
     */
    public void setListener(RelationshipActionListener listener) {
        this.listener = listener;
    }

    /**
     * Nulls become empty strings. Call this before the view is created, because onCreateView reads
     * these values only once.
     */
    public void setInitialValues(String sourceTitle, String targetTitle, String title, String brief, boolean disArrow, boolean editMode) {
        this.sourceTitle = sourceTitle == null ? "" : sourceTitle;
        this.targetTitle = targetTitle == null ? "" : targetTitle;
        this.title = title == null ? "" : title;
        this.brief = brief == null ? "" : brief;
        this.disArrow = disArrow;
        this.editMode = editMode;
    }

    /**
     * onSubmit receives the trimmed, validated title and brief, plus the switch state.
     */
    public interface RelationshipActionListener {
        void onSubmit(String title, String brief, boolean disArrow);

        void onDelete();
    }
}
