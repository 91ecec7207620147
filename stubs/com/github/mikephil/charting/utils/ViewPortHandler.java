package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Stand-in for ViewPortHandler of MPAndroidChart (com.github.mikephil.charting), which no
 * registry serves: the chart's content area (where the data is drawn), in pixels within the chart
 * view.
 */
public class ViewPortHandler {

    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }

    public void setContentRect(float left, float top, float right, float bottom) {
        contentRect.set(left, top, Math.max(left, right), Math.max(top, bottom));
    }
}
