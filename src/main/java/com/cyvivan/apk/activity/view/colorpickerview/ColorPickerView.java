/*
 * Builds its own children in code: a panel that takes all spare height, then a fixed 48dp row
 * holding a 48dp preview and a hue bar that fills the rest of the row. Both inner views read and
 * write the one shared hsv array directly. Each touch writes its components and calls
 * colorChanged, which recomputes the colour, updates the preview, repaints both views and then
 * notifies the listener. It starts at pure red (hue 0, full saturation and brightness), which the
 * preview shows without the listener being told.
 */
package com.cyvivan.apk.activity.view.colorpickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Colour picker: a saturation/brightness panel for the current hue, and below it a
 * {@link ColorPreviewView} of the picked colour beside a hue bar. Every touch that changes the
 * colour is reported to the {@link ColorChangeListener}.
 */
public class ColorPickerView extends LinearLayout {

    /** hue 0..360, saturation 0..1, value (brightness) 0..1. */
    private final float[] hsv = {0f, 1f, 1f};
    /**
     * May stay null, because colorChanged checks it before each call; no colour is reported when
     * it is set.
     */
    private ColorChangeListener listener;

    private final SatValPanel satValPanel;
    private final HueBar hueBar;
    private final ColorPreviewView preview;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;

        satValPanel = new SatValPanel(context);
        // Height 0 with weight 1 lets the panel take all the height left over after the row and
        // its margin.
        addView(satValPanel, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        // The dp sizes are truncated to whole pixels, e.g. 48dp at density 2.75 gives 132 px.
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * density));
        rowParams.topMargin = (int) (12 * density);
        addView(row, rowParams);

        preview = new ColorPreviewView(context, null);
        LayoutParams previewParams = new LayoutParams((int) (48 * density), (int) (48 * density));
        previewParams.rightMargin = (int) (12 * density);
        row.addView(preview, previewParams);

        hueBar = new HueBar(context);
        row.addView(hueBar, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        // Shows the starting colour; the listener is not told of it.
        preview.setCircleColor(getColor());
    }

    public void setOnColorChangeListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    private int getColor() {
        return Color.HSVToColor(hsv);
    }

    /**
     * Both views are redrawn because a hue change recolours the panel and every change moves one
     * of the marks; the listener hears the colour last.
     */
    private void colorChanged() {
        int color = getColor();
        preview.setCircleColor(color);
        satValPanel.invalidate();
        hueBar.invalidate();
        if (listener != null) {
            listener.onColorChanged(color);
        }
    }

    /**
     * Pins touches dragged past an edge to that edge: a fraction of -0.1 gives 0, and 1.3 gives 1.
     */
    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** Saturation grows left to right, brightness bottom to top, for the current hue. */
    private class SatValPanel extends View {
        private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SatValPanel(Context context) {
            super(context);
            markPaint.setStyle(Paint.Style.STROKE);
            markPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            markPaint.setColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w == 0 || h == 0) return;
            // The panel's base colour is the current hue at full saturation and brightness,
            // rebuilt on every draw so hue changes show.
            int pureHue = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
            Shader saturation = new LinearGradient(0, 0, w, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP);
            Shader value = new LinearGradient(0, 0, 0, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            // Multiplying the vertical white-to-black gradient by the horizontal white-to-hue
            // gradient makes the top-left white, the top-right the pure hue and the whole bottom
            // edge black.
            panelPaint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
            canvas.drawRect(0, 0, w, h, panelPaint);
            // Saturation maps to x and brightness to y, flipped because y grows downwards, so
            // brightness 1 sits at the top.
            canvas.drawCircle(hsv[1] * w, (1f - hsv[2]) * h, 8 * getResources().getDisplayMetrics().density, markPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Before layout the size is zero and the division below would give no usable fraction,
            // so the touch is not consumed.
            if (getWidth() == 0 || getHeight() == 0) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps a scrolling parent from taking over the drag; there is no break, so
                    // DOWN falls through and sets the colour as well.
                    getParent().requestDisallowInterceptTouchEvent(true);
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    hsv[1] = clamp(event.getX() / getWidth());
                    // A touch at the top edge gives brightness 1, and one at the bottom gives 0.
                    hsv[2] = 1f - clamp(event.getY() / getHeight());
                    colorChanged();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }

    /** The hue runs left to right over the whole colour wheel. */
    private class HueBar extends View {
        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HueBar(Context context) {
            super(context);
            markPaint.setStyle(Paint.Style.STROKE);
            markPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            markPaint.setColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w == 0 || h == 0) return;
            // Seven stops at 0, 60, ... 360 degrees; the last repeats the first red, so the bar
            // ends with the colour it starts with.
            int[] hues = new int[7];
            for (int i = 0; i < hues.length; i++) {
                hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
            }
            // Null positions spread the seven stops evenly along the width.
            barPaint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, barPaint);
            // The hue is mapped back to x, e.g. hue 180 on a 300 px bar puts the mark at 150.
            float x = hsv[0] / 360f * w;
            // The mark is 6 raw pixels wide, not scaled by density.
            canvas.drawRect(x - 3, 0, x + 3, h, markPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the width is checked, because only x is read.
            if (getWidth() == 0) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // The touch fraction scales to degrees: a touch at 75% of the width gives hue
                    // 270.
                    hsv[0] = clamp(event.getX() / getWidth()) * 360f;
                    colorChanged();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
