package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.view.View;

import com.soldeno.droppy.DroppyMenuPopup;

/**
 * Droppy menu builder bound to an anchor view: items are added with addMenuItem, clicks arrive
 * through setOnClick, and build() makes the menu (shown on anchor click unless
 * triggerOnAnchorClick(false), then by show()).
 */
public class DroppyMenuBuilder extends DroppyMenuPopup.Builder {

    public DroppyMenuBuilder(Context context, View anchor) {
        super(context, anchor);
    }
}
