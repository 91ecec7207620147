/*
 * Draws a circular colour swatch over a checkerboard bitmap. When the size changes, renderCircle
 * caches the background clipped to a circle. onDraw paints that cache and then the circle in the
 * current colour, so translucent colours let the checkerboard show through. setCircleColor only
 * repaints and leaves the cache alone. onSizeChanged must run before the first onDraw, because it
 * creates both the cache and previewRect.
 */
package com.cyvivan.apk.activity.view.colorpickerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivan.apk.R;

/**
 * Simple view to preview color. Set color by {@link #setCircleColor(int)}
 */
class ColorPreviewView extends View {

    private RectF previewRect;
    /**
     * Paint using to draw checker board.
     * 绘制透明背景图
     */
    private Paint bitmapPaint;
    private Paint circlePaint;
    private int width, height;
    private Bitmap cachedBitmap;

    private final Bitmap transparentBg;
    private final PorterDuffXfermode xfermode;

    public ColorPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        transparentBg = BitmapFactory.decodeResource(getResources(), R.drawable.color_pick_bg_trans_02);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        circlePaint.setColor(Color.argb(255, 255, 0, 0));
        circlePaint.setStyle(Paint.Style.FILL);
    }

    private void renderCircle() {

        // ARGB_4444 uses 2 bytes per pixel, so a 100×100 view needs 20,000 bytes per bitmap.
        cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(cachedBitmap);
        // Drawing goes into an opaque offscreen layer, so DST_IN trims only the background drawn
        // inside it before the layer is merged back on restore.
        int saveCount = canvas.saveLayerAlpha(previewRect, 255, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(transparentBg, 0, 0, bitmapPaint);

        final Bitmap big_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas_dst = new Canvas(big_bitmap);
        // The radius is half the width and the centre is the middle of the view, so a 120×80 view
        // gets radius 60 at (60,40), and the circle overflows the height unless width ≤ height.
        canvas_dst.drawCircle(width / 2F, height / 2F, width / 2F, circlePaint);

        // DST_IN keeps only the circular part of the transparent background
        circlePaint.setXfermode(xfermode);
        // DST_IN keeps the background scaled by the source alpha, so the alpha of the paint colour
        // at render time also fades the cached mask.
        canvas.drawBitmap(big_bitmap, 0, 0, circlePaint);

        canvas.restoreToCount(saveCount);
        // Clearing the xfermode lets onDraw paint the circle normally over the cache.
        circlePaint.setXfermode(null);
    }

    /**
     * Set color to preview
     */
    public void setCircleColor(int circleColor) {
        circlePaint.setColor(circleColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(cachedBitmap, 0, 0, bitmapPaint);
        canvas.drawCircle(width / 2F, height / 2F, width / 2F, circlePaint);
    }

    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are used whatever the mode, so wrap_content receives the full size its
        // parent allows.
        width  = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This rect uses the sizes stored by onMeasure rather than the w and h arguments.
        previewRect = new RectF(0, 0, width, height);
        renderCircle();
    }
}
