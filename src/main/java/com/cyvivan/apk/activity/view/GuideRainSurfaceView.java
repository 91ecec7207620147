/*
 * Draws an animated rain overlay on a transparent surface placed above the window, using its own
 * render thread. The thread runs only while rain is enabled and the surface exists. startThread
 * and stopThread are synchronized and keep at most one thread, and the loop exits as soon as the
 * thread field stops pointing to it. surfaceChanged sizes and spawns the 72 drops, drawFrame draws
 * each drop and moves it by the elapsed time, and surfaceDestroyed waits for the thread to end
 * before returning.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class GuideRainSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final int DROP_COUNT = 72;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final Raindrop[] drops = new Raindrop[DROP_COUNT];

    private Thread thread;
    private volatile boolean surfaceReady;
    private volatile boolean rainEnabled;
    private int width;
    private int height;

    public GuideRainSurfaceView(Context context) {
        this(context, null);
    }

    public GuideRainSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Z-order on top plus a TRANSLUCENT format lets cleared pixels show the content
        // underneath.
        setZOrderOnTop(true);
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(false);
        setFocusable(false);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);

        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void initDrops(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        for (int i = 0; i < drops.length; i++) {
            Raindrop drop = new Raindrop();
            drops[i] = drop;
            initDrop(drop, false);
        }
    }

    private void initDrop(Raindrop drop, boolean respawn) {
        // Scales drop size and speed by screen height relative to 812. A height of 1624 px gives
        // 2.0, while 400 px gives 0.49, which is raised to the 0.75 floor.
        float density = Math.max(height / 812f, 0.75f);
        // The range extends past the right edge by 20% of the height because drops drift left as
        // they fall.
        drop.x = random.nextFloat() * (width + height * 0.2f);
        // Respawned drops start up to a quarter of the height above the top edge; the first batch
        // is spread over the whole height so the screen is not empty at the start.
        drop.y = respawn ? -random.nextFloat() * height * 0.25f : random.nextFloat() * height;
        drop.length = (10f + random.nextFloat() * 18f) * density;
        drop.speed = (420f + random.nextFloat() * 420f) * density;
        drop.strokeWidth = (0.7f + random.nextFloat() * 1.1f) * density;
        drop.alpha = 55 + random.nextInt(70);
    }

    private void drawFrame(float dt) {
        Canvas canvas = null;
        try {
            canvas = getHolder().lockCanvas();
            if (canvas == null || width <= 0 || height <= 0) {
                return;
            }

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (Raindrop drop : drops) {
                if (drop == null) {
                    continue;
                }

                paint.setColor(Color.argb(drop.alpha, 225, 238, 247));
                paint.setStrokeWidth(drop.strokeWidth);
                // Each streak slants down and to the left, moving 0.34 px sideways per px of
                // length.
                canvas.drawLine(drop.x, drop.y, drop.x - drop.length * 0.34f, drop.y + drop.length, paint);

                drop.x -= drop.speed * 0.18f * dt;
                drop.y += drop.speed * dt;

                // A drop is reused once its top passes the bottom edge or it has drifted fully
                // past the left edge.
                if (drop.y - drop.length > height || drop.x < -drop.length) {
                    initDrop(drop, true);
                }
            }
        } finally {
            if (canvas != null) {
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    private void renderLoop(Thread self) {
        long lastTime = System.nanoTime();
        // Checking thread == self stops a loop whose thread was replaced or cleared, even if it
        // missed the interrupt.
        while (rainEnabled && surfaceReady && thread == self && !self.isInterrupted()) {
            long now = System.nanoTime();
            // Caps each step at 50 ms so a stall does not make drops jump; at a speed of 600 the
            // largest step is 30 px.
            float dt = Math.min((now - lastTime) / 1_000_000_000f, 0.05f);
            lastTime = now;

            drawFrame(dt);

            long elapsedMillis = (System.nanoTime() - now) / 1_000_000L;
            // Aims for about 16 ms per frame and sleeps at least 1 ms.
            long sleepMillis = Math.max(16L - elapsedMillis, 1L);
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException ignored) {
                // Thread.sleep clears the interrupt flag when it throws, so the flag is set again
                // for the loop condition to see.
                self.interrupt();
            }
        }
    }

    private synchronized void startThread() {
        if (!rainEnabled || !surfaceReady || thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                renderLoop(Thread.currentThread());
            }
        }, "guide-rain");
        thread.start();
    }

    private synchronized void stopThread() {
        Thread current = thread;
        thread = null;
        if (current != null) {
            current.interrupt();
        }
    }

    /**
     * Stops rendering and detaches from surface events, so later surface changes are no longer
     * tracked.
     */
    public synchronized void release() {
        rainEnabled = false;
        stopThread();
        getHolder().removeCallback(this);
    }

    public synchronized void setRainEnabled(boolean enabled) {
        rainEnabled = enabled;
        setVisibility(enabled ? VISIBLE : INVISIBLE);
        if (enabled) {
            startThread();
        } else {
            stopThread();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        // Every size change rebuilds all drops; until the first non-zero size, the array stays
        // null and drawFrame skips its entries.
        initDrops(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag stops the loop, and join then ensures no frame is still being drawn
        // when this callback returns.
        surfaceReady = false;
        Thread current;
        synchronized (this) {
            current = thread;
            stopThread();
        }
        if (current != null) {
            try {
                current.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static class Raindrop {
        float x;
        float y;
        float length;
        float speed;
        float strokeWidth;
        int alpha;
    }
}
