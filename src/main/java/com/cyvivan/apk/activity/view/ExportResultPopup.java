package com.cyvivan.apk.activity.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvivan.apk.R;

/**
 * Result or notice popup over the dimmed window: title, scrollable content, a divider line, a
 * cancel button and a commit button (R.id.update_commit_btn). Either button closes the popup and
 * then reports to the listener, which may be null.
 * <p>
 * Callers reach the views through public fields, several of which name the same view:
 * titleView and titleText are the title; confirmButton, confirmView and commitBtn the commit
 * button; cancelButton and cancelBtn the cancel button; extraView, hintView and footerView the
 * divider line above the buttons.
 */
public class ExportResultPopup extends PopupWindow {
    public final TextView titleView;
    public final TextView titleText;
    public final Button confirmButton;
    public final Button confirmView;
    public final Button commitBtn;
    public final Button cancelButton;
    public final Button cancelBtn;
    public final View extraView;
    public final View hintView;
    public final View footerView;
    private final TextView messageView;

    public ExportResultPopup(Activity context, View.OnClickListener clickListener) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_export_result, null);
        titleView = contentView.findViewById(R.id.pop_export_result_title);
        titleText = titleView;
        messageView = contentView.findViewById(R.id.pop_export_result_content);
        confirmButton = contentView.findViewById(R.id.update_commit_btn);
        confirmView = confirmButton;
        commitBtn = confirmButton;
        cancelButton = contentView.findViewById(R.id.pop_export_result_cancel);
        cancelBtn = cancelButton;
        extraView = contentView.findViewById(R.id.pop_export_result_line);
        hintView = extraView;
        footerView = extraView;

        View.OnClickListener buttonListener = v -> {
            dismiss();
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        };
        confirmButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);

        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setContent(String content) {
        messageView.setText(content);
    }

    public void setMessage(String message) {
        setContent(message);
    }

    public void setDetail(String detail) {
        setContent(detail);
    }

    public void setPath(String path) {
        setContent(path);
    }

    public void setPathText(String path) {
        setContent(path);
    }
}
