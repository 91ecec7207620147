package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.Utils;

/**
 * Stand-in for AxisBase of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves: an axis's range (taken from the data unless set), its line, grid lines and labels.
 * Labels are spaced so that about labelCount of them fit the visible range, at multiples of the
 * granularity when one is set.
 */
public abstract class AxisBase extends ComponentBase {

    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() {
    };

    private float axisLineWidth = Utils.convertDpToPixel(1f);
    private boolean customAxisMin;
    private float axisMinimum;
    private boolean customAxisMax;
    private float axisMaximum;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private float granularity;
    private int gridColor = Color.GRAY;
    private DashPathEffect gridDashPathEffect;
    private int labelCount = 6;
    private ValueFormatter valueFormatter;

    /**
     * In dp.
     */
    public void setAxisLineWidth(float width) {
        this.axisLineWidth = Utils.convertDpToPixel(width);
    }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        axisMaximum = max;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setGridColor(int color) {
        this.gridColor = color;
    }

    public void setGridDashedLine(DashPathEffect effect) {
        this.gridDashPathEffect = effect;
    }

    public void setLabelCount(int count) {
        this.labelCount = Math.max(2, count);
    }

    /**
     * The second argument (forcing exactly that many labels) is not followed: labels are spaced as
     * for setLabelCount(count).
     */
    public void setLabelCount(int count, boolean force) {
        setLabelCount(count);
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    public boolean isAxisMinCustom() {
        return customAxisMin;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public boolean isAxisMaxCustom() {
        return customAxisMax;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public int getGridColor() {
        return gridColor;
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter != null ? valueFormatter : DEFAULT_FORMATTER;
    }

    /**
     * The distance between labels for a visible range of this width.
     */
    public float labelStep(float range) {
        float step = range / (labelCount - 1);
        if (granularity > 0f) {
            step = Math.max(granularity, (float) Math.ceil(step / granularity - 1e-4f) * granularity);
        }
        return step > 0f ? step : 1f;
    }
}
