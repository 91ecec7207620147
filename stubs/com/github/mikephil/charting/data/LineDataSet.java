package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * Stand-in for LineDataSet of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves: a series drawn as a line through its entries (in x order) with a circle at each. Sizes
 * are set in dp. LINEAR joins the points with straight segments; both bezier modes with curves
 * that leave and reach each point level.
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    public enum Mode {
        LINEAR,
        CUBIC_BEZIER,
        HORIZONTAL_BEZIER
    }

    private float lineWidth = Utils.convertDpToPixel(1f);
    private float circleRadius = Utils.convertDpToPixel(4f);
    private float circleHoleRadius = Utils.convertDpToPixel(2f);
    private int circleColor = Color.DKGRAY;
    private Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setLineWidth(float width) {
        this.lineWidth = Utils.convertDpToPixel(width);
    }

    public void setCircleRadius(float radius) {
        this.circleRadius = Utils.convertDpToPixel(radius);
    }

    public void setCircleHoleRadius(float radius) {
        this.circleHoleRadius = Utils.convertDpToPixel(radius);
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    @Override
    public float getCircleHoleRadius() {
        return circleHoleRadius;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    @Override
    public Mode getMode() {
        return mode;
    }
}
