package com.cyvivan.apk.activity.write.draft.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow for SurfaceView: Robolectric's own holder gives no Surface and no Canvas, so the
 * canvas views could not draw at all. This holder draws into a bitmap the size the view asks for,
 * reports a valid Surface, and lets the test announce the surface size as the system would.
 */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {

    private final BitmapHolder holder = new BitmapHolder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public BitmapHolder getBitmapHolder() {
        return holder;
    }

    public static class BitmapHolder implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<>();
        private final Surface surface = new Surface(new SurfaceTexture(false));
        private int width = 1, height = 1;
        private Bitmap bitmap;

        /** The system created the surface with this size. */
        public void emitSurfaceChanged(int w, int h) {
            width = w;
            height = h;
            for (Callback c : new ArrayList<>(callbacks)) {
                c.surfaceCreated(this);
                c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int w, int h) { width = w; height = h; }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }

        @Override
        public Canvas lockCanvas() {
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return lockCanvas();
        }

        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
        @Override public Surface getSurface() { return surface; }
    }
}
