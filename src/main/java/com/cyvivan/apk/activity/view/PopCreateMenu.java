/*
 * Inflates the create-menu layout into a popup that fills the window, wires its three actions to
 * the one listener passed in, and afterwards lets the caller change only the title text.
 */
package com.cyvivan.apk.activity.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvivan.apk.R;

/**
 * Create menu: a title, then "new" (R.id.pop_sl_create_new), "pick existing"
 * (R.id.pop_sl_create_select) and cancel (R.id.pop_sl_create_cancel). The buttons only report to
 * the listener; the caller dismisses the popup.
 */
public class PopCreateMenu extends PopupWindow {
    private final TextView titleView;

    /**
     * One listener serves all three buttons, so it has to tell them apart by view id; the activity
     * is used only to inflate the layout.
     */
    public PopCreateMenu(Activity context, View.OnClickListener clickListener) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_create_menu, null);
        titleView = contentView.findViewById(R.id.pop_sl_create_title);
        contentView.findViewById(R.id.pop_sl_create_new).setOnClickListener(clickListener);
        contentView.findViewById(R.id.pop_sl_create_select).setOnClickListener(clickListener);
        contentView.findViewById(R.id.pop_sl_create_cancel).setOnClickListener(clickListener);

        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // With the popup sized to the whole window, the transparent drawable leaves the layout's
        // own backdrop as the only thing drawn behind the menu.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Only the title view is kept in a field, so this is the single thing that can change once the
     * popup is built.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
