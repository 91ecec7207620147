package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for IDataSet of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves: one labelled series of entries with its colours and value-text settings.
 */
public interface IDataSet<T extends Entry> {

    int getEntryCount();

    T getEntryForIndex(int index);

    String getLabel();

    /**
     * The colour of the entry at this index; the colours repeat when there are fewer of them.
     */
    int getColor(int index);

    int getValueTextColor();

    /**
     * In pixels.
     */
    float getValueTextSize();

    void setValueTextSize(float sizeDp);

    ValueFormatter getValueFormatter();

    void setValueFormatter(ValueFormatter formatter);

    boolean isDrawValuesEnabled();

    boolean isHighlightEnabled();
}
