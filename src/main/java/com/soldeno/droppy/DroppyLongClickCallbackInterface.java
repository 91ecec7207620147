package com.soldeno.droppy;

import android.view.View;

/**
 * Interface for implementing long-click callbacks
 */
public interface DroppyLongClickCallbackInterface {
    /**
     * Decides whether call should run for this view's long click.
     */
    boolean shouldHandle(View v, int id);

    /**
     * Implement this in your activity in order to deal with clicks.
     */
    void call(View v, int id);
}
