package com.cyvivan.apk.activity.write.draft.draw.view.gl_cache_image_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

/**
 * Layer that shows DraftSurfaceView's rendered cache while the canvas pans, zooms and turns, so a
 * move does not wait for a new render. The cache is uploaded as nine textures: slot 4 is the
 * current view, slots 0-3 and 5-8 its neighbours in a 3×3 grid (row-major, each one view in
 * size). translateBy / scaleBy / rotateBy move all of them in view pixels; flush() marks a fresh
 * slot-4 render, which again lines up with the view, so the motion is reset.
 *
 * <p>Written as a plain SurfaceView drawing with Canvas, not OpenGL: the "textures" are bitmap
 * copies, queueEvent runs its task at once on the calling thread (there is no GL thread) and
 * requestRender draws to the surface. It therefore also works where no GL context can be had
 * (for instance under Robolectric).
 */
public class GLCacheImageSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final CacheRender render = new CacheRender();

    public GLCacheImageSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public GLCacheImageSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public CacheRender getRender() {
        return render;
    }

    public void queueEvent(Runnable r) {
        r.run();
    }

    /** Draws the textures with the current motion onto the surface. */
    public void requestRender() {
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
            render.draw(canvas, getWidth(), getHeight());
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        requestRender();
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
    }

    /**
     * The nine texture slots and the motion applied to them since the last flush, in view pixels.
     */
    public static class CacheRender {
        private final Bitmap[] textures = new Bitmap[9];
        private final Matrix motion = new Matrix();
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        public synchronized void translateBy(float dx, float dy) {
            motion.postTranslate(dx, dy);
        }

        public synchronized void scaleBy(float scale, float px, float py) {
            motion.postScale(scale, scale, px, py);
        }

        public synchronized void rotateBy(float degrees, float px, float py) {
            motion.postRotate(degrees, px, py);
        }

        /** Keeps a copy of bitmap in slot (0-8); the caller may recycle its own. */
        public synchronized void uploadTexture(Bitmap bitmap, int slot) {
            if (slot < 0 || slot >= textures.length || bitmap == null || bitmap.isRecycled()) {
                return;
            }
            Bitmap old = textures[slot];
            textures[slot] = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            if (old != null) {
                old.recycle();
            }
        }

        /** A new view-sized render is in slot 4: it matches the view, so the motion starts over. */
        public synchronized void flush() {
            motion.reset();
        }

        synchronized void draw(Canvas canvas, int width, int height) {
            canvas.save();
            canvas.concat(motion);
            for (int slot = 0; slot < textures.length; slot++) {
                Bitmap bmp = textures[slot];
                if (bmp == null || bmp.isRecycled()) {
                    continue;
                }
                float left = (slot % 3 - 1) * (float) width;
                float top = (slot / 3 - 1) * (float) height;
                canvas.drawBitmap(bmp, null, new RectF(left, top, left + width, top + height), paint);
            }
            canvas.restore();
        }
    }
}
