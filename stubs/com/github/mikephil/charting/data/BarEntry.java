package com.github.mikephil.charting.data;

/**
 * Stand-in for BarEntry of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves: a bar at x, y high.
 */
public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y, null);
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }
}
