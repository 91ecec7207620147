package com.cyvivan.apk.activity.write.draft.draw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

/**
 * Overlay layer above the canvas that shows the ink of the line being drawn (and the predicted
 * tail) before the stroke is committed to DraftSurfaceView. Activity_draft feeds it stamp
 * positions from DrawGeometry.penSegment / selectorSegment; each is drawn as a round dot of the
 * pen size in the pen colour, and clear() wipes the layer once the stroke is committed.
 *
 * <p>Written as a plain SurfaceView drawing with Canvas, not OpenGL: the ink is kept in a bitmap
 * the size of the view and posted to the surface after each segment, so the layer also works
 * where no GL context can be had (for instance under Robolectric).
 */
public class DraftGLFrontView extends SurfaceView implements SurfaceHolder.Callback {

    private final Paint inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float penSize = 3f;
    private Bitmap ink;
    private Canvas inkCanvas;

    public DraftGLFrontView(Context context) {
        super(context);
        init();
    }

    public DraftGLFrontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inkPaint.setStyle(Paint.Style.FILL);
        inkPaint.setColor(Color.BLACK);
        getHolder().addCallback(this);
    }

    public void setPenColor(int color) {
        inkPaint.setColor(color);
    }

    /** Diameter of each stamp, in view pixels. */
    public void setPenSize(float size) {
        penSize = size;
    }

    /** Draws a dot at each x, y pair of segment and shows the layer. */
    public void drawSegment(float[] segment) {
        if (segment == null || segment.length < 2 || !ensureInk()) {
            return;
        }
        float r = Math.max(0.5f, penSize / 2f);
        for (int i = 0; i + 1 < segment.length; i += 2) {
            inkCanvas.drawCircle(segment[i], segment[i + 1], r, inkPaint);
        }
        post();
    }

    /** Wipes all ink. */
    public void clear() {
        if (ink != null) {
            ink.eraseColor(Color.TRANSPARENT);
        }
        post();
    }

    private boolean ensureInk() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            return false;
        }
        if (ink == null || ink.getWidth() != w || ink.getHeight() != h) {
            ink = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            inkCanvas = new Canvas(ink);
        }
        return true;
    }

    private void post() {
        SurfaceHolder holder = getHolder();
        Surface surface = holder.getSurface();
        if (surface == null || !surface.isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (ink != null) {
                canvas.drawBitmap(ink, 0, 0, null);
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        post();
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
    }
}
