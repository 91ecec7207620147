package com.github.mikephil.charting.data;

/**
 * Stand-in for CandleEntry of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves. The app only asks it for its high value (the app draws no candle charts).
 */
public class CandleEntry extends Entry {

    public CandleEntry(float x, float high) {
        super(x, high, null);
    }

    public float getHigh() {
        return getY();
    }
}
