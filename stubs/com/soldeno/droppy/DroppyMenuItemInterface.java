package com.soldeno.droppy;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for DroppyMenuItemInterface of the Droppy fork (com.soldeno.droppy), which no registry
 * serves: one row of a DroppyMenuPopup.
 */
public interface DroppyMenuItemInterface {

    /**
     * The id given with setId, or -1 when none was given (the popup then uses the item's place
     * among the clickable items).
     */
    int getId();

    DroppyMenuItemInterface setId(int id);

    boolean isClickable();

    View render(Context context);
}
