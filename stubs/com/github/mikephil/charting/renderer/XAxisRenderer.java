package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for XAxisRenderer of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves. Draws the x axis line, its grid lines and, under the content area, one label per label
 * step of the visible range (the axis's formatter gives the text, drawLabel draws it; subclasses
 * may draw it otherwise).
 */
public class XAxisRenderer {

    protected Paint mAxisLabelPaint;
    private final ViewPortHandler viewPortHandler;
    private final XAxis xAxis;
    private final Transformer transformer;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        this.viewPortHandler = viewPortHandler;
        this.xAxis = xAxis;
        this.transformer = trans;
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws grid lines, axis line and labels in one call, unlike MPAndroidChart, which splits them
     * into renderGridLines, renderAxisLine and renderAxisLabels.
     */
    public void renderAxis(Canvas c) {
        if (!xAxis.isEnabled()) {
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        float windowStart = transformer.getWindowStart();
        float windowEnd = windowStart + transformer.getWindowWidth();
        float step = xAxis.labelStep(transformer.getWindowWidth());
        float first = transformer.getXMin()
                + (float) Math.ceil((windowStart - transformer.getXMin()) / step - 1e-4f) * step;

        if (xAxis.isDrawGridLinesEnabled()) {
            linePaint.setColor(xAxis.getGridColor());
            // Fixed at 1dp, unlike MPAndroidChart, which uses the axis's grid line width.
            linePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
            linePaint.setPathEffect(xAxis.getGridDashPathEffect());
            for (float v = first; v <= windowEnd + 1e-4f; v += step) {
                float x = transformer.xToPixel(v);
                c.drawLine(x, content.top, x, content.bottom, linePaint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            // The axis line takes the grid colour here, whereas MPAndroidChart uses the axis line
            // colour.
            linePaint.setColor(xAxis.getGridColor());
            linePaint.setStrokeWidth(xAxis.getAxisLineWidth());
            linePaint.setPathEffect(null);
            c.drawLine(content.left, content.bottom, content.right, content.bottom, linePaint);
        }
        if (xAxis.isDrawLabelsEnabled()) {
            mAxisLabelPaint.setTextSize(xAxis.getTextSize());
            mAxisLabelPaint.setColor(xAxis.getTextColor());
            float offset = xAxis.isCenterAxisLabelsEnabled() ? step / 2f : 0f;
            float labelTop = content.bottom + Utils.convertDpToPixel(4f);
            MPPointF anchor = new MPPointF(0.5f, 0f);
            for (float v = first - step + offset; v <= windowEnd + 1e-4f; v += step) {
                if (v < windowStart - 1e-4f || v > transformer.getXMax() + 1e-4f) {
                    continue;
                }
                String label = xAxis.getValueFormatter().getAxisLabel(v, xAxis);
                drawLabel(c, label, transformer.xToPixel(v), labelTop, anchor, 0f);
            }
        }
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }
}
