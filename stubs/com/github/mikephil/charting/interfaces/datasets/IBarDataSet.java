package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for IBarDataSet of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves: a series drawn as bars.
 */
public interface IBarDataSet extends IDataSet<BarEntry> {
}
