package com.soldeno.droppy;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the separator row of the Droppy fork (com.soldeno.droppy), which no registry
 * serves: a thin line, not clickable and not counted in the item ids.
 */
class DroppyMenuSeparator implements DroppyMenuItemInterface {

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public DroppyMenuItemInterface setId(int id) {
        return this;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public View render(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        View line = new View(context);
        line.setBackgroundColor(0x1F000000);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, (int) density));
        params.topMargin = (int) (4 * density);
        params.bottomMargin = (int) (4 * density);
        line.setLayoutParams(params);
        return line;
    }
}
