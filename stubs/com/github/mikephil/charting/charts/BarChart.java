/*
 * Paints each bar straight onto the canvas, with none of MPAndroidChart's renderer or highlight
 * handling.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;

/**
 * Stand-in for BarChart of MPAndroidChart (com.github.mikephil.charting), which no registry
 * serves. Draws each entry as a bar barWidth wide centred on its x, from 0 to its y, in its set's
 * colour for that index; values go above the bar's end, or just inside it.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private static final int SHADOW_COLOR = 0x14000000;

    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Whether a light bar fills the full height behind each bar.
     */
    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    public BarData getBarData() {
        return mData;
    }

    /**
     * See BarData.groupBars; does nothing without data.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // Without data this stub returns quietly, unlike MPAndroidChart, which throws a
        // RuntimeException; it also only invalidates, whereas MPAndroidChart calls
        // notifyDataSetChanged.
        if (mData == null) {
            return;
        }
        mData.groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    @Override
    protected float xPadding() {
        return mData == null ? 0f : mData.getBarWidth() / 2f;
    }

    private void barRect(BarEntry e) {
        float half = mData.getBarWidth() / 2f;
        float base = mTransformer.yToPixel(0f);
        float end = mTransformer.yToPixel(e.getY());
        bar.set(mTransformer.xToPixel(e.getX() - half), Math.min(base, end),
                mTransformer.xToPixel(e.getX() + half), Math.max(base, end));
    }

    @Override
    protected void drawData(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        barPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                barRect(set.getEntryForIndex(i));
                if (drawBarShadow) {
                    // The shadow is always this fixed translucent black, unlike MPAndroidChart,
                    // which uses each data set's bar shadow colour.
                    barPaint.setColor(SHADOW_COLOR);
                    canvas.drawRect(bar.left, content.top, bar.right, content.bottom, barPaint);
                }
                barPaint.setColor(set.getColor(i));
                canvas.drawRect(bar, barPaint);
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas, ValueFormatter defaultFormatter) {
        float gap = Utils.convertDpToPixel(4f);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        for (IBarDataSet set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            ValueFormatter formatter = set.getValueFormatter() != null ? set.getValueFormatter() : defaultFormatter;
            valuePaint.setColor(set.getValueTextColor());
            valuePaint.setTextSize(set.getValueTextSize());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                barRect(e);
                float x = bar.centerX();
                if (x < mViewPortHandler.getContentRect().left || x > mViewPortHandler.getContentRect().right) {
                    continue;
                }
                float y = drawValueAboveBar ? bar.top - gap : bar.top + gap + valuePaint.getTextSize();
                canvas.drawText(formatter.getFormattedValue(e.getY()), x, y, valuePaint);
            }
        }
    }
}
