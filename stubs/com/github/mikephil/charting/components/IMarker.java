package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Stand-in for IMarker of MPAndroidChart (com.github.mikephil.charting), which no registry serves:
 * what the chart draws at the selected entry.
 */
public interface IMarker {

    void refreshContent(Entry e, Highlight highlight);

    /**
     * Where the marker's top left lies from the entry's point.
     */
    MPPointF getOffset();

    void draw(Canvas canvas, float posX, float posY);
}
