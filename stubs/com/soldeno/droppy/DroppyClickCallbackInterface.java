package com.soldeno.droppy;

import android.view.View;

/**
 * Stand-in for DroppyClickCallbackInterface of the Droppy fork (com.soldeno.droppy), which no
 * registry serves: told the clicked item's view and id.
 */
public interface DroppyClickCallbackInterface {
    void call(View v, int id);
}
