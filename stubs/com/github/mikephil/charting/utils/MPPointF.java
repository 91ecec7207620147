package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPPointF of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves: a point, or an offset, in pixels.
 */
public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
