/*
 * Inflates the login layout into a focusable popup that fills the window and routes both button
 * taps to the one listener passed in; no views are kept, so nothing in it can change after
 * construction.
 */
package com.cyvivan.apk.activity.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cyvivan.apk.R;

/**
 * WeChat login choice: login (R.id.pop_wx_login_btn_normal) and cancel
 * (R.id.pop_wx_login_btn_cancel). The buttons only report to the listener; the caller dismisses
 * the popup.
 */
public class WxLoginPopup extends PopupWindow {

    /**
     * The shared listener tells the two buttons apart by view id; the activity is used only for
     * inflating.
     */
    public WxLoginPopup(Activity context, View.OnClickListener clickListener) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_wx_login, null);
        contentView.findViewById(R.id.pop_wx_login_btn_normal).setOnClickListener(clickListener);
        contentView.findViewById(R.id.pop_wx_login_btn_cancel).setOnClickListener(clickListener);

        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
