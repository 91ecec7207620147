package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Stand-in for ValueFormatter of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves: turns values into the texts drawn over the data and under the x axis. By default a whole
 * number is shown without decimals.
 */
public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
