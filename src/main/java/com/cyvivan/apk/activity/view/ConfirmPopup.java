package com.cyvivan.apk.activity.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvivan.apk.R;

/**
 * Confirm popup over the dimmed window: an optional title, an optional message, a cancel button
 * (R.id.pop_commit_cancel) and a commit button (R.id.pop_commit_commit). Both buttons only report
 * to the listener; the caller dismisses the popup. The back key closes it too.
 */
public class ConfirmPopup extends PopupWindow {
    private final TextView titleView;
    private final TextView messageView;
    private final Button cancelButton;
    private final Button commitButton;

    public ConfirmPopup(Activity context, View.OnClickListener clickListener) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_confirm, null);
        titleView = contentView.findViewById(R.id.pop_commit_title);
        messageView = contentView.findViewById(R.id.pop_commit_message);
        cancelButton = contentView.findViewById(R.id.pop_commit_cancel);
        commitButton = contentView.findViewById(R.id.pop_commit_commit);
        cancelButton.setOnClickListener(clickListener);
        commitButton.setOnClickListener(clickListener);

        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setTitle(String title) {
        showText(titleView, title);
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setMessage(String message) {
        showText(messageView, message);
    }

    public void setContent(String content) {
        setMessage(content);
    }

    public void setContentText(String content) {
        setMessage(content);
    }

    public void setCommitText(String text) {
        commitButton.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    // An empty text hides its line, so a popup may show a title, a message or both.
    private static void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
