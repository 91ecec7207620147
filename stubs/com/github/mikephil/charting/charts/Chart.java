/*
 * The description is never drawn here, whereas the library draws its text in a corner of the
 * chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for Chart of MPAndroidChart (com.github.mikephil.charting), which no registry serves.
 * Keeps the data and the settings, shows the no-data text while there is no data (or no entry),
 * else lets the subclass draw the chart, then the legend and, for a selected entry, the marker.
 * Extra offsets are in dp.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {

    protected T mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected OnChartValueSelectedListener mSelectionListener;
    protected Highlight mHighlight;
    protected Entry mHighlightedEntry;
    protected IMarker mMarker;
    protected boolean mDrawMarkers = true;
    protected float mExtraLeftOffset;
    protected float mExtraTopOffset;
    protected float mExtraRightOffset;
    protected float mExtraBottomOffset;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private String noDataText = "No chart data available.";
    private boolean dragDecelerationEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private final Paint noDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        noDataPaint.setColor(Color.GRAY);
        noDataPaint.setTextAlign(Paint.Align.CENTER);
        noDataPaint.setTextSize(Utils.convertDpToPixel(12f));
    }

    /**
     * Null clears the chart (the no-data text shows). Any selection is dropped.
     */
    public void setData(T data) {
        mData = data;
        mHighlight = null;
        mHighlightedEntry = null;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.mSelectionListener = listener;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeftOffset = Utils.convertDpToPixel(left);
        mExtraTopOffset = Utils.convertDpToPixel(top);
        mExtraRightOffset = Utils.convertDpToPixel(right);
        mExtraBottomOffset = Utils.convertDpToPixel(bottom);
    }

    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = Utils.convertDpToPixel(offset);
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = Utils.convertDpToPixel(offset);
    }

    public void setExtraRightOffset(float offset) {
        mExtraRightOffset = Utils.convertDpToPixel(offset);
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataPaint.setColor(color);
    }

    public void setDrawMarkers(boolean enabled) {
        this.mDrawMarkers = enabled;
    }

    public void setMarker(IMarker marker) {
        this.mMarker = marker;
    }

    /**
     * Kept only: a drag here stops when the finger stops.
     */
    public void setDragDecelerationEnabled(boolean enabled) {
        this.dragDecelerationEnabled = enabled;
    }

    /**
     * Kept only, see setDragDecelerationEnabled.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
        this.dragDecelerationFrictionCoef = coef;
    }

    /**
     * Child views are not laid out here, while the library lays each child out over the chart's
     * whole area.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null || mData.getEntryCount() == 0) {
            if (noDataText != null) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, noDataPaint);
            }
            return;
        }
        drawChart(canvas);
        drawLegend(canvas);
        if (mDrawMarkers && mMarker != null && mHighlightedEntry != null) {
            float[] point = pixelOf(mHighlightedEntry);
            mMarker.refreshContent(mHighlightedEntry, mHighlight);
            mMarker.draw(canvas, point[0], point[1]);
        }
    }

    /**
     * Draws the data, axes and values; sets the content area first.
     */
    protected abstract void drawChart(Canvas canvas);

    /**
     * The pixel position of an entry's point.
     */
    protected abstract float[] pixelOf(Entry e);

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        legendPaint.setTextSize(legend.getTextSize());
        Paint.FontMetrics metrics = legendPaint.getFontMetrics();
        float lineHeight = Math.max(legend.getFormSize(), metrics.descent - metrics.ascent);
        // Entries stack downward from the content top at the right edge, one per labelled set,
        // with a square in the set's first colour. By default the library lays its legend out in a
        // row at the bottom left and reserves room for it in the offsets.
        float top = content.top;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            String label = set.getLabel();
            if (label == null) {
                continue;
            }
            float labelWidth = legendPaint.measureText(label);
            float left = content.right - labelWidth - legend.getXEntrySpace() - legend.getFormSize();
            float formTop = top + (lineHeight - legend.getFormSize()) / 2f;
            legendPaint.setColor(set.getColor(0));
            canvas.drawRect(left, formTop, left + legend.getFormSize(), formTop + legend.getFormSize(), legendPaint);
            legendPaint.setColor(legend.getTextColor());
            canvas.drawText(label, content.right - labelWidth,
                    top + (lineHeight - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent, legendPaint);
            top += lineHeight + legend.getXEntrySpace();
        }
    }
}
