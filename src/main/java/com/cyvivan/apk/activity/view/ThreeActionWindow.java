/*
 * Inflates the three-action layout into a focusable popup that fills the window and sends taps on
 * all three buttons to the one listener passed in. Every view is looked up once in the constructor
 * and kept in final fields, so the setters below can run before or after the popup is shown. The
 * activity is kept only so setTitleStyle can resolve colour resources and the display density.
 */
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
 * Popup with a title and three stacked actions: top (R.id.pop_three_action_top), middle
 * (R.id.pop_three_action_middle) and cancel (R.id.pop_three_action_cancel). The buttons only
 * report to the listener; the caller dismisses the popup.
 */
public class ThreeActionWindow extends PopupWindow {
    private final Activity context;
    private final TextView titleView;
    private final View titleLine;
    private final Button topButton;
    private final Button middleButton;
    private final View middleLine;
    private final Button cancelButton;

    /**
     * The shared listener has to tell the three buttons apart by view id.
     */
    public ThreeActionWindow(Activity context, View.OnClickListener clickListener) {
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_three_action, null);
        titleView = contentView.findViewById(R.id.pop_three_action_title);
        titleLine = contentView.findViewById(R.id.pop_three_action_title_line);
        topButton = contentView.findViewById(R.id.pop_three_action_top);
        middleButton = contentView.findViewById(R.id.pop_three_action_middle);
        middleLine = contentView.findViewById(R.id.pop_three_action_middle_line);
        cancelButton = contentView.findViewById(R.id.pop_three_action_cancel);
        topButton.setOnClickListener(clickListener);
        middleButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setTopText(String text) {
        topButton.setText(text);
    }

    public void setMiddleText(String text) {
        middleButton.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    /**
     * The middle button and its separator line switch together, so hiding the action leaves no
     * stray divider; GONE also frees the space they took.
     */
    public void setMiddleVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        middleButton.setVisibility(visibility);
        middleLine.setVisibility(visibility);
    }

    /**
     * Title text colour and the colour of the line under the title, both colour resources, and
     * the title's minimum height in dp (room for a second title line).
     */
    public void setTitleStyle(int textColorRes, int minHeightDp, int lineColorRes) {
        // Both colour arguments are resource ids, resolved through the activity's resources, not
        // colour values.
        titleView.setTextColor(context.getResources().getColor(textColorRes));
        // Converts dp to pixels and rounds, e.g. minHeightDp 40 at density 2.75 gives 110 px.
        titleView.setMinHeight(Math.round(minHeightDp * context.getResources().getDisplayMetrics().density));
        titleLine.setBackgroundColor(context.getResources().getColor(lineColorRes));
    }
}
