package com.github.mikephil.charting.data;

/**
 * Stand-in for BaseEntry of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves: a y value and the object the app attached to it.
 */
public abstract class BaseEntry {

    private final float y;
    private final Object data;

    BaseEntry(float y, Object data) {
        this.y = y;
        this.data = data;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }
}
