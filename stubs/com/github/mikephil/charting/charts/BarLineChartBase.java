/*
 * Sets the content area from the data's ranges and the y label widths, then draws both y axes, the
 * x axis, the clipped data and the values in that order. A one-finger drag scrolls a fixed-width x
 * window and a tap selects an entry. Pinch and double-tap gestures are not handled, unlike the
 * library, which zooms on them.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * Stand-in for BarLineChartBase of MPAndroidChart (com.github.mikephil.charting), which no
 * registry serves. A chart over an x and a y range: the ranges come from the data unless the axes
 * set them (the y range always takes in 0 and gets the left axis's space on top). When a maximum
 * visible x range is set, that much of the x range shows and a horizontal drag scrolls it. A tap
 * selects the nearest entry of a set that allows it (reported to the listener, shown by the
 * marker), or none. Values are written over the data while no more than maxVisibleValueCount
 * entries show. Zoom settings are kept only: this chart does not zoom. All data uses the left
 * axis's scale.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private static final ValueFormatter DEFAULT_VALUE_FORMATTER = new ValueFormatter() {
    };

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    protected final Transformer mTransformer = new Transformer(mViewPortHandler);
    private XAxisRenderer xAxisRenderer = new XAxisRenderer(mViewPortHandler, getXAxis(), mTransformer);
    private boolean drawGridBackground;
    private boolean drawBorders;
    private boolean pinchZoom;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private boolean dragEnabled = true;
    private int maxVisibleValueCount = 100;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float windowStart = Float.NaN;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float touchDownX;
    private float touchDownY;
    private float lastTouchX;
    private boolean dragging;
    private float yMinShown;
    private float yMaxShown;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * The argument is ignored and the one left-scaled transformer is returned, whereas the library
     * keeps a separate transformer for each axis dependency.
     */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return mTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        this.xAxisRenderer = renderer;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        this.drawBorders = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
        this.scaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setMaxVisibleValueCount(int count) {
        this.maxVisibleValueCount = count;
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        this.visibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /**
     * Shows the whole x range again from its start.
     */
    public void fitScreen() {
        visibleXRangeMaximum = Float.MAX_VALUE;
        windowStart = Float.NaN;
        invalidate();
    }

    /**
     * Room added to each end of the data's x range when the axis sets none.
     */
    protected float xPadding() {
        return 0f;
    }

    protected abstract void drawData(Canvas canvas);

    protected abstract void drawValues(Canvas canvas, ValueFormatter defaultFormatter);

    @Override
    protected void drawChart(Canvas canvas) {
        prepareViewPort();
        RectF content = mViewPortHandler.getContentRect();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        xAxisRenderer.renderAxis(canvas);

        int saved = canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restoreToCount(saved);
        if (countVisibleEntries() <= maxVisibleValueCount) {
            drawValues(canvas, DEFAULT_VALUE_FORMATTER);
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utils.convertDpToPixel(1f));
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
        }
    }

    private void prepareViewPort() {
        XAxis xAxis = getXAxis();
        float xMin = xAxis.isAxisMinCustom() ? xAxis.getAxisMinimum() : mData.getXMin() - xPadding();
        float xMax = xAxis.isAxisMaxCustom() ? xAxis.getAxisMaximum() : mData.getXMax() + xPadding();
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }
        float yMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : Math.min(0f, mData.getYMin());
        float yMax;
        if (axisLeft.isAxisMaxCustom()) {
            yMax = axisLeft.getAxisMaximum();
        } else {
            yMax = Math.max(0f, mData.getYMax());
            yMax += (yMax - yMin) * axisLeft.getSpaceTop() / 100f;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
        yMinShown = yMin;
        yMaxShown = yMax;
        float windowWidth = Math.min(visibleXRangeMaximum, xMax - xMin);
        float start = Float.isNaN(windowStart) ? xMin : windowStart;
        start = Math.max(xMin, Math.min(xMax - windowWidth, start));
        windowStart = start;

        float left = getPaddingLeft() + mExtraLeftOffset + yLabelRoom(axisLeft, yMax);
        float right = getWidth() - getPaddingRight() - mExtraRightOffset - yLabelRoom(axisRight, yMax);
        float top = getPaddingTop() + mExtraTopOffset;
        float bottom = getHeight() - getPaddingBottom() - mExtraBottomOffset;
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            paint.setTextSize(xAxis.getTextSize());
            bottom -= paint.getFontSpacing() + Utils.convertDpToPixel(4f);
        }
        mViewPortHandler.setContentRect(left, top, right, bottom);
        mTransformer.prepare(xMin, xMax, start, windowWidth, yMin, yMax, axisLeft.isInverted());
    }

    private float yLabelRoom(YAxis axis, float yMax) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        paint.setTextSize(axis.getTextSize());
        return paint.measureText(axis.getValueFormatter().getAxisLabel(yMax, axis)) + Utils.convertDpToPixel(6f);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        float step = axis.labelStep(yMaxShown - yMinShown);
        for (float v = yMinShown; v <= yMaxShown + 1e-4f; v += step) {
            float y = mTransformer.yToPixel(v);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Utils.convertDpToPixel(1f));
                paint.setPathEffect(axis.getGridDashPathEffect());
                paint.setColor(axis.getGridColor());
                canvas.drawLine(content.left, y, content.right, y, paint);
                paint.setPathEffect(null);
            }
            if (axis.isDrawLabelsEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(axis.getTextSize());
                paint.setColor(axis.getTextColor());
                paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float x = left ? content.left - Utils.convertDpToPixel(3f) : content.right + Utils.convertDpToPixel(3f);
                canvas.drawText(axis.getValueFormatter().getAxisLabel(v, axis), x, y + paint.getTextSize() / 3f, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(axis.getGridColor());
            paint.setStrokeWidth(axis.getAxisLineWidth());
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
    }

    private int countVisibleEntries() {
        float from = mTransformer.getWindowStart();
        float to = from + mTransformer.getWindowWidth();
        int count = 0;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float x = set.getEntryForIndex(i).getX();
                if (x >= from && x <= to) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    protected float[] pixelOf(Entry e) {
        return new float[]{mTransformer.xToPixel(e.getX()), mTransformer.yToPixel(e.getY())};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                lastTouchX = event.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && dragEnabled && Math.abs(event.getX() - touchDownX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    RectF content = mViewPortHandler.getContentRect();
                    if (content.width() > 0f) {
                        // Moving the finger right shows values further left.
                        windowStart -= (event.getX() - lastTouchX) * mTransformer.getWindowWidth() / content.width();
                        invalidate();
                    }
                }
                lastTouchX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && Math.abs(event.getX() - touchDownX) <= touchSlop
                        && Math.abs(event.getY() - touchDownY) <= touchSlop) {
                    // A second tap on the entry already selected selects it again here, whereas
                    // the library's touch listener clears a highlight that is tapped twice.
                    selectAt(event.getX(), event.getY());
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Picks the entry nearest in x to a tap in the content area (nearer in y on a tie).
     */
    private void selectAt(float x, float y) {
        Entry best = null;
        int bestSet = -1;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        // No distance limit applies: any tap inside the content area picks some entry when a set
        // allows highlighting, while the library drops taps farther than its maximum highlight
        // distance.
        if (mViewPortHandler.getContentRect().contains(x, y)) {
            List<? extends IDataSet<? extends Entry>> sets = mData.getDataSets();
            for (int s = 0; s < sets.size(); s++) {
                IDataSet<? extends Entry> set = sets.get(s);
                if (!set.isHighlightEnabled()) {
                    continue;
                }
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float dx = Math.abs(mTransformer.xToPixel(e.getX()) - x);
                    float dy = Math.abs(mTransformer.yToPixel(e.getY()) - y);
                    if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                        best = e;
                        bestSet = s;
                        bestDx = dx;
                        bestDy = dy;
                    }
                }
            }
        }
        if (best == null) {
            mHighlight = null;
            mHighlightedEntry = null;
            if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        } else {
            mHighlight = new Highlight(best.getX(), best.getY(), bestSet);
            mHighlightedEntry = best;
            if (mSelectionListener != null) {
                mSelectionListener.onValueSelected(best, mHighlight);
            }
        }
        invalidate();
    }
}
