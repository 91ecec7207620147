/*
 * Sets a view's background drawable with a single static call to View.setBackground.
 */
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;
import android.view.View;

class ViewBackgroundUtils {
    protected static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
