package com.cyvivan.apk.activity.write.map;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the host's SurfaceView holder, whose getSurface() is null and whose
 * lockHardwareCanvas() throws. It answers as a device does for a surface that is not ready: a
 * Surface that is not valid, and no canvas to lock. MapCanvasView then records its layers on a
 * canvas of its own, as it does when rendering a map that is not on screen.
 */
@Implements(SurfaceView.class)
public class ShadowDetachedSurfaceView extends ShadowSurfaceView {

    private final SurfaceHolder holder = new DetachedHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static class DetachedHolder implements SurfaceHolder {
        private final Surface surface = new Surface();
        private final List<Callback> callbacks = new ArrayList<>();

        public DetachedHolder() {
            surface.release();
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect();
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
