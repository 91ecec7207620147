package com.github.mikephil.charting.data;

/**
 * Stand-in for Entry of MPAndroidChart (com.github.mikephil.charting), which no registry serves: a
 * point at (x, y) with an attached object.
 */
public class Entry extends BaseEntry {

    private float x;

    public Entry(float x, float y, Object data) {
        super(y, data);
        this.x = x;
    }

    public float getX() {
        return x;
    }

    void setX(float x) {
        this.x = x;
    }
}
