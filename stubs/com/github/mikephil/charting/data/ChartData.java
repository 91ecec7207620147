package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ChartData of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves: the data sets of one chart and the value range they cover.
 */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    private final List<T> dataSets;

    ChartData(List<T> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<T>();
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        for (T set : dataSets) {
            set.setValueFormatter(formatter);
        }
    }

    /**
     * In dp.
     */
    public void setValueTextSize(float size) {
        for (T set : dataSets) {
            set.setValueTextSize(size);
        }
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public float getXMin() {
        return extreme(true, false);
    }

    public float getXMax() {
        return extreme(true, true);
    }

    public float getYMin() {
        return extreme(false, false);
    }

    public float getYMax() {
        return extreme(false, true);
    }

    /**
     * 0 when there are no entries.
     */
    private float extreme(boolean ofX, boolean max) {
        // With no entries this gives 0, unlike MPAndroidChart, whose ChartData reports
        // Float.MAX_VALUE for minima and -Float.MAX_VALUE for maxima; it also rescans every entry
        // on each call rather than caching.
        boolean found = false;
        float result = 0f;
        for (T set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float value = ofX ? e.getX() : e.getY();
                if (!found || (max ? value > result : value < result)) {
                    result = value;
                    found = true;
                }
            }
        }
        return result;
    }
}
