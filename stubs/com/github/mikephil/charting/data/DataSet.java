package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DataSet of MPAndroidChart (com.github.mikephil.charting), which no registry serves:
 * the entries of one series, its label and how it is drawn.
 */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    private final List<T> values;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = Utils.convertDpToPixel(9f);
    private ValueFormatter valueFormatter;
    private boolean drawValues = true;
    private boolean highlightEnabled = true;

    DataSet(List<T> values, String label) {
        this.values = values != null ? values : new ArrayList<T>();
        this.label = label;
        colors.add(Color.DKGRAY);
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    /**
     * Copies the list, unlike MPAndroidChart, which keeps the caller's list, so later edits to
     * that list don't reach this set.
     */
    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getColor(int index) {
        return colors.isEmpty() ? Color.DKGRAY : colors.get(index % colors.size());
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    @Override
    public void setValueTextSize(float sizeDp) {
        this.valueTextSize = Utils.convertDpToPixel(sizeDp);
    }

    @Override
    public ValueFormatter getValueFormatter() {
        // Null until one is set, unlike MPAndroidChart, which then returns its default formatter.
        return valueFormatter;
    }

    @Override
    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    @Override
    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }
}
