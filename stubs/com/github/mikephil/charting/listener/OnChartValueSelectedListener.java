package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Stand-in for OnChartValueSelectedListener of MPAndroidChart (com.github.mikephil.charting),
 * which no registry serves: told when a tap selects an entry, or selects none.
 */
public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
