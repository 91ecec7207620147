/*
 * Every mode other than LINEAR, stepped included, gets the same midpoint curve, unlike the
 * library, which draws steps for STEPPED and bends CUBIC_BEZIER by the set's cubic intensity.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

/**
 * Stand-in for LineChart of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves. Draws each set as a line through its entries (straight, or curved for the bezier modes)
 * with a circle, and a white hole in it, at each entry; values go above the circles.
 */
public class LineChart extends BarLineChartBase<LineData> {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas) {
        linePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStyle(Paint.Style.FILL);
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            path.reset();
            float prevX = 0f;
            float prevY = 0f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = mTransformer.xToPixel(e.getX());
                float y = mTransformer.yToPixel(e.getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.LINEAR) {
                    path.lineTo(x, y);
                } else {
                    float midX = (prevX + x) / 2f;
                    path.cubicTo(midX, prevY, midX, y, x, y);
                }
                prevX = x;
                prevY = y;
            }
            linePaint.setColor(set.getColor(0));
            linePaint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, linePaint);

            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = mTransformer.xToPixel(e.getX());
                float y = mTransformer.yToPixel(e.getY());
                // Circles go on every entry with a fixed white hole, whereas the library draws
                // them only when the set enables circles and fills the hole with the set's hole
                // colour.
                circlePaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, set.getCircleRadius(), circlePaint);
                if (set.getCircleHoleRadius() > 0f && set.getCircleHoleRadius() < set.getCircleRadius()) {
                    circlePaint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, set.getCircleHoleRadius(), circlePaint);
                }
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas, ValueFormatter defaultFormatter) {
        RectF content = mViewPortHandler.getContentRect();
        float gap = Utils.convertDpToPixel(4f);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        for (ILineDataSet set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            ValueFormatter formatter = set.getValueFormatter() != null ? set.getValueFormatter() : defaultFormatter;
            valuePaint.setColor(set.getValueTextColor());
            valuePaint.setTextSize(set.getValueTextSize());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = mTransformer.xToPixel(e.getX());
                if (x < content.left || x > content.right) {
                    continue;
                }
                float y = mTransformer.yToPixel(e.getY()) - set.getCircleRadius() - gap;
                canvas.drawText(formatter.getFormattedValue(e.getY()), x, y, valuePaint);
            }
        }
    }
}
