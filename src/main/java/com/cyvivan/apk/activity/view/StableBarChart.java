/*
 * Extends the charting library's bar chart so that touches stay with the chart instead of being
 * taken by an enclosing scrolling parent. Every dispatched event asks the parent chain not to
 * intercept. onTouchEvent also records the down point and, while scaled above 1, repeats the
 * request once a drag exceeds 5 px horizontally.
 */
package com.cyvivan.apk.activity.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.BarChart;

/**
 * 稳定的柱形图
 */

public class StableBarChart extends BarChart {
    public StableBarChart(Context context) {
        super(context);
    }

    public StableBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StableBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    PointF touchStart = new PointF();
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                touchStart.x = event.getX();
                touchStart.y =  event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                Log.i("getScrollX ", ""+getScrollX());
                // getAction is compared without masking, so multi-pointer actions match neither
                // case and go straight to the chart.
                if(getScaleX()>1.0f && Math.abs(event.getX() - touchStart.x)>5){
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }

        return super.onTouchEvent(event);
    }
}
