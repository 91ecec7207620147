package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Stand-in for ILineDataSet of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves: a series drawn as a line with a circle at each entry (sizes in pixels).
 */
public interface ILineDataSet extends IDataSet<Entry> {

    float getLineWidth();

    float getCircleRadius();

    float getCircleHoleRadius();

    int getCircleColor();

    LineDataSet.Mode getMode();
}
