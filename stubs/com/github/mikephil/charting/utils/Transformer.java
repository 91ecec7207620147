package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Stand-in for Transformer of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves. Turns chart values into pixels of the content area: the x window (a part of the x range,
 * when the visible range is limited) spans the content width, the y range its height (bottom up,
 * or top down when inverted).
 */
public class Transformer {

    private final ViewPortHandler viewPortHandler;
    private float xMin;
    private float xMax = 1f;
    private float windowStart;
    private float windowWidth = 1f;
    private float yMin;
    private float yMax = 1f;
    private boolean inverted;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    public void prepare(float xMin, float xMax, float windowStart, float windowWidth,
                        float yMin, float yMax, boolean inverted) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.windowStart = windowStart;
        this.windowWidth = windowWidth;
        this.yMin = yMin;
        this.yMax = yMax;
        this.inverted = inverted;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getWindowStart() {
        return windowStart;
    }

    public float getWindowWidth() {
        return windowWidth;
    }

    public float xToPixel(float x) {
        RectF content = viewPortHandler.getContentRect();
        return content.left + (x - windowStart) / windowWidth * content.width();
    }

    public float yToPixel(float y) {
        RectF content = viewPortHandler.getContentRect();
        float fraction = (y - yMin) / (yMax - yMin);
        if (inverted) {
            fraction = 1f - fraction;
        }
        return content.bottom - fraction * content.height();
    }
}
