/*
 * Shows one image full screen on black, loaded with Glide from the "imgURL" intent extra, with an
 * optional single-line title from "imageTitle" drawn over it. The nested view keeps a fit matrix
 * and a displayed matrix. Layout changes and new drawables reset it to the fit, pinches and drags
 * edit it, and gesture ends animate it back into bounds. At fit scale, a downward drag past a
 * threshold calls the dismiss listener, which finishes the activity. A lone tap does the same
 * after the double-tap timeout, while a double tap toggles zoom.
 */
package com.cyvivan.apk.activity.write;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import event.MessageEvent;

public class ActivityImageDetail extends Activity_base {

    private FrameLayout rootLayout;
    private ZoomImageView imageView;
    private TextView titleView;
    private com.bumptech.glide.request.target.CustomTarget<Drawable> glideTarget;

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel, e.g. 16dp at density
     * 2.625 is 42.0 + 0.5, truncated to 42.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are set before super.onCreate because requestWindowFeature
        // throws once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Fades this activity in; 0 leaves the activity underneath without an exit animation.
        overridePendingTransition(R.anim.fade_in, 0);
    }

    @Override
    public void finish() {
        super.finish();
        // The override must come after super.finish() to apply to this closing transition, pairing
        // the fade-out with the fade-in from onCreate.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        // Views must exist before loading, since the Glide target writes straight into imageView.
        initViews();
        loadImage();
    }

    @Override
    public void getMsgDone(MessageEvent messageEvent) {

    }

    private void initViews() {
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        imageView = new ZoomImageView(this);
        imageView.setDismissListener(new ZoomImageView.DismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
        // The image is added first so the title, added later, is drawn on top of it by the
        // FrameLayout.
        rootLayout.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        addTitleView();
        setContentView(rootLayout);
    }

    private void addTitleView() {
        String title = getIntent().getStringExtra("imageTitle");
        // A missing or empty title adds no view, and titleView stays null.
        if (title == null || title.length() == 0) return;

        titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        titleView.setSingleLine(true);
        titleView.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), 0);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(56));
        rootLayout.addView(titleView, lp);
    }

    private void loadImage() {
        String imgURL = getIntent().getStringExtra("imgURL");
        // Without a URL there is nothing to show, so the activity closes at once.
        if (imgURL == null) {
            finish();
            return;
        }

        // A no-argument CustomTarget loads at original size, and routing the result through
        // setImageDrawable lets ZoomImageView refit and reset its zoom.
        glideTarget = new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                imageView.setImageDrawable(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Once Glide clears the request, its drawable must stop being shown; the
                // placeholder, possibly null, replaces it.
                imageView.setImageDrawable(placeholder);
            }
        };

        // The request is bound to the application context, not this activity, so it is not stopped
        // with the activity; onDestroy clears the target itself.
        Glide.with(getApplicationContext())
                .load(imgURL)
                .into(glideTarget);
    }

    @Override
    public void onDestroy() {
        if (glideTarget != null) {
            Glide.with(getApplicationContext()).clear(glideTarget);
            glideTarget = null;
        }
        super.onDestroy();
    }

    /**
     * Image view with matrix-based pinch zoom, pan, double-tap zoom, and tap or swipe-down to
     * dismiss, all driven from onTouchEvent.
     */
    private static class ZoomImageView extends AppCompatImageView {

        interface DismissListener {
            void onDismiss();
        }

        /**
         * fitMatrix shows the whole image centred at minScale, and currentMatrix is what is
         * displayed and edited by gestures.
         */
        private final Matrix fitMatrix = new Matrix();
        private final Matrix currentMatrix = new Matrix();
        private final Matrix tempMatrix = new Matrix();
        /**
         * Reused buffer for reading matrix entries in getCurrentScale, so no array is allocated
         * per call.
         */
        private final float[] matrixValues = new float[9];
        private final RectF imageBounds = new RectF();
        private final Handler mainHandler;
        private final int touchSlop;
        private final ScaleGestureDetector scaleDetector;

        private DismissListener dismissListener;

        /**
         * Placeholders until fitToView sets minScale to the fit scale and maxScale to four times
         * it.
         */
        private float minScale = 1f;
        private float maxScale = 4f;
        private boolean scaling;
        private boolean dragging;
        private boolean moved;

        private float downX;
        private float downY;
        private float lastRawX;
        private float lastRawY;
        private float downRawX;
        private float downRawY;
        /**
         * Vertical distance of the swipe-to-dismiss drag, never below 0.
         */
        private float dragOffsetY;

        /**
         * Zero means no first tap is waiting for a possible second.
         */
        private long lastTapTime;
        private float lastTapRawX;
        private float lastTapRawY;
        private Runnable pendingTapRunnable;
        private ValueAnimator animator;

        public ZoomImageView(@NonNull Context context) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
            // MATRIX scale type is required for setImageMatrix to take effect.
            setScaleType(ScaleType.MATRIX);
            mainHandler = new Handler(Looper.getMainLooper());
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
                    scaling = true;
                    cancelAnimation();
                    return true;
                }

                @Override
                public boolean onScale(@NonNull ScaleGestureDetector detector) {
                    // Example: current scale 1.0, factor 0.8 and minScale 0.9 give a target of
                    // 0.8, so postScale becomes 0.9 / 1.0 and the result lands exactly on 0.9.
                    float targetScale = getCurrentScale() * detector.getScaleFactor();
                    float postScale = detector.getScaleFactor();
                    // keep the resulting scale within [minScale, maxScale]
                    if (targetScale < minScale) {
                        postScale = minScale / getCurrentScale();
                    } else if (targetScale > maxScale) {
                        postScale = maxScale / getCurrentScale();
                    }
                    currentMatrix.postScale(postScale, postScale, detector.getFocusX(), detector.getFocusY());
                    // Clamps the translation after scaling so the focal-point scale cannot leave
                    // gaps at the edges.
                    applyMatrix(false);
                    setImageMatrix(currentMatrix);
                    return true;
                }

                @Override
                public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
                    scaling = false;
                    settleMatrix();
                }
            });
        }

        public void setDismissListener(DismissListener dismissListener) {
            this.dismissListener = dismissListener;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            fitToView();
        }

        @Override
        public void setImageDrawable(@Nullable Drawable drawable) {
            super.setImageDrawable(drawable);
            fitToView();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            // Any multi-finger event marks the gesture as moved, so lifting afterwards never
            // counts as a tap.
            if (event.getPointerCount() > 1) {
                moved = true;
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    // Picks a finger that stays down: index 1 if index 0 lifted, otherwise index
                    // 0.
                    int keep = event.getActionIndex() == 0 ? 1 : 0;
                    // getRawX minus getX gives the view's screen offset, and adding the kept
                    // finger's local x gives its raw position. Resetting the down and last points
                    // from it stops the pan from jumping when one finger remains.
                    lastRawX = event.getRawX() - event.getX() + event.getX(keep);
                    lastRawY = event.getRawY() - event.getY() + event.getY(keep);
                    downRawX = lastRawX;
                    downRawY = lastRawY;
                }
                return true;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new press cancels a pending single-tap dismiss, and lastTapTime is kept so
                    // the release can still count as a double tap.
                    cancelPendingTap();
                    cancelAnimation();
                    downX = event.getX();
                    downY = event.getY();
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    dragOffsetY = 0;
                    dragging = false;
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    handleMove(event);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handleUp(event);
                    return true;
                default:
                    // Returning true for every action keeps this view receiving the rest of the
                    // gesture.
                    return true;
            }
        }

        private void handleMove(MotionEvent event) {
            if (scaling) {
                // During a pinch only the last position is tracked, so the first pan step after
                // the pinch does not jump.
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                return;
            }

            float totalDx = event.getRawX() - downRawX;
            float totalDy = event.getRawY() - downRawY;
            float moveDx = event.getRawX() - lastRawX;
            float moveDy = event.getRawY() - lastRawY;
            lastRawX = event.getRawX();
            lastRawY = event.getRawY();

            // Example: with a 24px slop, a total move of (20, 15) is 25px, so the gesture counts
            // as moved and any pending tap is cancelled.
            if (Math.hypot(totalDx, totalDy) > touchSlop) {
                moved = true;
                cancelPendingTap();
            }

            // at fit scale a mostly downward drag moves the whole view (swipe to dismiss)
            if (isAtMinScale() && (dragging || (totalDy > touchSlop && Math.abs(totalDy) > Math.abs(totalDx)))) {
                dragging = true;
                // The whole view moves, not the image matrix: upward motion past the start is
                // clamped to 0, and horizontal motion follows at a quarter rate.
                dragOffsetY = Math.max(0, totalDy);
                setTranslationX(totalDx * 0.25f);
                setTranslationY(dragOffsetY);
                return;
            }

            // When zoomed, each move pans by its own delta since the previous event, then the
            // translation is clamped.
            currentMatrix.postTranslate(moveDx, moveDy);
            applyMatrix(false);
            setImageMatrix(currentMatrix);
        }

        private void handleUp(MotionEvent event) {
            // A cancelled gesture restores position without triggering a tap or dismiss.
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                resetTranslation();
                settleMatrix();
                dragging = false;
                return;
            }

            // Example: in a 2000px tall view the drag must exceed 320px. On dismiss the
            // translation is left as is, so the view stays where it was dragged while closing.
            if (dragging && dragOffsetY > getHeight() * 0.16f) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                return;
            }

            // A release with no movement is a tap; anything else snaps back to the view's origin
            // and into bounds.
            if (!moved && !scaling) {
                handleTap(event);
            } else {
                resetTranslation();
                settleMatrix();
            }
            dragging = false;
        }

        // a single tap dismisses after the double-tap timeout; a second tap in time zooms instead
        private void handleTap(MotionEvent event) {
            long eventTime = event.getEventTime();
            // A double tap needs a waiting first tap, a second release within the timeout, and a
            // position within twice the slop of the first.
            boolean doubleTap = lastTapTime > 0
                    && eventTime - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()
                    && Math.hypot(event.getRawX() - lastTapRawX, event.getRawY() - lastTapRawY) <= touchSlop * 2f;

            if (doubleTap) {
                cancelPendingTap();
                // Clearing lastTapTime makes a third tap start a new sequence.
                lastTapTime = 0;
                zoomAt(event.getX(), event.getY());
                return;
            }

            lastTapTime = eventTime;
            lastTapRawX = event.getRawX();
            lastTapRawY = event.getRawY();
            pendingTapRunnable = new Runnable() {
                @Override
                public void run() {
                    lastTapTime = 0;
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                }
            };
            // The delayed dismiss runs unless cancelled by the next press or by movement past the
            // slop.
            mainHandler.postDelayed(pendingTapRunnable, ViewConfiguration.getDoubleTapTimeout());
        }

        private void zoomAt(float x, float y) {
            // Toggles between fit scale and 2.5 times fit; the 4x cap never lowers that. Example:
            // minScale 0.5 zooms to 1.25 and back.
            float targetScale = isAtMinScale() ? Math.min(maxScale, minScale * 2.5f) : minScale;
            Matrix target = new Matrix(currentMatrix);
            float postScale = targetScale / getCurrentScale();
            target.postScale(postScale, postScale, x, y);
            if (targetScale == minScale) {
                // Returning to fit uses fitMatrix itself, so the image re-centres exactly instead
                // of shrinking around the tap point.
                target.set(fitMatrix);
            } else {
                clampTranslation(target);
            }
            animateMatrixTo(target);
        }

        private void settleMatrix() {
            Matrix target = new Matrix(currentMatrix);
            clampTranslation(target);
            animateMatrixTo(target);
        }

        private void animateMatrixTo(Matrix target) {
            // Cancelling first stops any running animation, so `from` starts at the matrix
            // currently shown.
            cancelAnimation();
            float[] from = new float[9];
            float[] to = new float[9];
            currentMatrix.getValues(from);
            target.getValues(to);

            animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(220);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    float ratio = (float) animation.getAnimatedValue();
                    float[] values = new float[9];
                    for (int i = 0; i < values.length; i++) {
                        // Entry-wise linear interpolation stays a plain scale-and-translate
                        // because the matrices involved contain only uniform scale and
                        // translation.
                        values[i] = from[i] + (to[i] - from[i]) * ratio;
                    }
                    tempMatrix.setValues(values);
                    currentMatrix.set(tempMatrix);
                    setImageMatrix(currentMatrix);
                }
            });
            animator.start();
        }

        private void resetTranslation() {
            // This animates the view's own translation and runs separately from the matrix
            // animator, which cancelAnimation does not touch.
            animate().translationX(0).translationY(0).setDuration(220).start();
        }

        private void cancelAnimation() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        private void cancelPendingTap() {
            if (pendingTapRunnable != null) {
                mainHandler.removeCallbacks(pendingTapRunnable);
                pendingTapRunnable = null;
            }
        }

        private void applyMatrix(boolean settle) {
            // When settle is false, callers must call setImageMatrix themselves afterwards.
            clampTranslation(currentMatrix);
            if (settle) {
                setImageMatrix(currentMatrix);
            }
        }

        // centers the image on an axis where it is smaller than the view, otherwise removes gaps at the edges
        private void clampTranslation(Matrix matrix) {
            Drawable drawable = getDrawable();
            if (drawable == null) return;
            imageBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Maps the drawable's intrinsic rect through the matrix to get its on-screen bounds.
            matrix.mapRect(imageBounds);

            float translateX = 0;
            float translateY = 0;
            // Example: in a 1080px wide view, bounds 800 wide at left 100 shift by 540 - 500 = 40.
            // Bounds 2000 wide at left 50 shift by -50.
            if (imageBounds.width() <= getWidth()) {
                translateX = getWidth() / 2f - imageBounds.centerX();
            } else if (imageBounds.left > 0) {
                translateX = -imageBounds.left;
            } else if (imageBounds.right < getWidth()) {
                translateX = getWidth() - imageBounds.right;
            }

            if (imageBounds.height() <= getHeight()) {
                translateY = getHeight() / 2f - imageBounds.centerY();
            } else if (imageBounds.top > 0) {
                translateY = -imageBounds.top;
            } else if (imageBounds.bottom < getHeight()) {
                translateY = getHeight() - imageBounds.bottom;
            }

            matrix.postTranslate(translateX, translateY);
        }

        private float getCurrentScale() {
            currentMatrix.getValues(matrixValues);
            // MSCALE_X is the scale because only uniform scale and translation are ever applied.
            return matrixValues[Matrix.MSCALE_X];
        }

        private boolean isAtMinScale() {
            // The tolerance absorbs float drift from repeated postScale calls and interpolation.
            return Math.abs(getCurrentScale() - minScale) < 0.01f;
        }

        private void fitToView() {
            Drawable drawable = getDrawable();
            // Skipped until the view is laid out and has a drawable, so whichever of onSizeChanged
            // or setImageDrawable comes second performs the fit.
            if (drawable == null || getWidth() <= 0 || getHeight() <= 0) return;

            float drawableWidth = drawable.getIntrinsicWidth();
            float drawableHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1 and are left unfitted.
            if (drawableWidth <= 0 || drawableHeight <= 0) return;

            fitMatrix.reset();
            // Example: a 1080x1920 view and a 2160x1440 image give min(0.5, 1.333) = 0.5, so
            // maxScale is 2.0.
            minScale = Math.min(getWidth() / drawableWidth, getHeight() / drawableHeight);
            maxScale = minScale * 4f;

            // Centres the scaled image: continuing the example, dx is 0 and dy is (1920 - 720) / 2
            // = 600.
            float dx = (getWidth() - drawableWidth * minScale) / 2f;
            float dy = (getHeight() - drawableHeight * minScale) / 2f;
            fitMatrix.postScale(minScale, minScale);
            fitMatrix.postTranslate(dx, dy);

            currentMatrix.set(fitMatrix);
            // Clears any translation left over from a swipe-to-dismiss drag.
            setTranslationX(0);
            setTranslationY(0);
            setImageMatrix(currentMatrix);
        }
    }
}
