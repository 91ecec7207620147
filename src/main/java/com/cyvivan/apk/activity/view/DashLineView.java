/*
 * Draws one dashed horizontal line across the full width of the view at half its height, with a
 * 3-pixel anti-aliased stroke in the app's text colour.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.cyvivan.apk.R;

public class DashLineView extends View {
    private Path dashPath;

    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DashLineView(Context context) {
        super(context);
        strokePaint.setColor(this.getContext().getResources().getColor(R.color.TEXT));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);
        // Dash pattern: 15 pixels drawn, then 5 skipped, starting at phase 0.
        strokePaint.setPathEffect(new DashPathEffect(new float[] { 15f, 5f }, 0));
        dashPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerY = getHeight() / 2;
        // The path is rebuilt on each draw so that it follows the current size.
        dashPath.reset();
        dashPath.moveTo(0, centerY);
        dashPath.lineTo(getWidth(), centerY);
        canvas.drawPath(dashPath, strokePaint);
    }
}
