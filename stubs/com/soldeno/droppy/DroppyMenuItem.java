package com.soldeno.droppy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for DroppyMenuItem of the Droppy fork (com.soldeno.droppy), which no registry serves: a
 * text row of the menu with an optional id, title colour, alpha and weight.
 */
public class DroppyMenuItem implements DroppyMenuItemInterface {

    private static final int DEFAULT_TITLE_COLOR = 0xDE000000;

    private final String title;
    private int id = -1;
    private int titleColor = DEFAULT_TITLE_COLOR;
    private float titleAlpha = 1f;
    private boolean titleBold;

    public DroppyMenuItem(String title) {
        this.title = title;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public DroppyMenuItem setId(int id) {
        this.id = id;
        return this;
    }

    public DroppyMenuItem setTitleTextColor(int color) {
        this.titleColor = color;
        return this;
    }

    public DroppyMenuItem setTitleAlpha(float alpha) {
        this.titleAlpha = alpha;
        return this;
    }

    public DroppyMenuItem setTitleBold(boolean bold) {
        this.titleBold = bold;
        return this;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public View render(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setText(title);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setTextColor(titleColor);
        view.setAlpha(titleAlpha);
        view.setTypeface(titleBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        view.setSingleLine();
        view.setPadding((int) (16 * density), (int) (10 * density), (int) (24 * density), (int) (10 * density));
        view.setClickable(true);
        return view;
    }
}
