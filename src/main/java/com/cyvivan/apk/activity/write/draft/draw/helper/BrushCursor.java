/*
 * Holds a round cursor image and the canvas-space rectangle it covers at a given zoom. The
 * constructor stores the size before building the bitmap, because createCursorBitmap sizes its
 * bitmap from those fields. getRect caches the rectangle for the last scale it was asked for.
 * setPosition recomputes that cached rectangle with the same scale, so the next getRect call at
 * that scale returns the moved rectangle without recomputing.
 */
package com.cyvivan.apk.activity.write.draft.draw.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.cyvivan.apk.R;
import com.cyvivan.apk.utils.CGPoint;

public class BrushCursor {
    private final int width;
    private final int height;
    public CGPoint position;
    public Bitmap bitmap;

    private RectF cachedRect;
    private float cachedScale = Float.POSITIVE_INFINITY;

    public BrushCursor(int width, int height, CGPoint position, int vectorDrawableResId, Context context) {
        this.width = width;
        this.height = height;
        this.position = position;
        this.bitmap = createCursorBitmap(context, vectorDrawableResId);
    }


    /**
     * Compute the rect for the cursor based on its position and the current zoom scale.
     *
     * @param scale current zoom scale
     * @return RectF representing the cursor visible area
     */
    private RectF computeRect(CGPoint pos, float scale) {
        // The rectangle is centred on pos, and each half-extent is divided by scale, so the cursor
        // keeps the same on-screen size at any zoom. For example, width 40 at scale 2 gives x from
        // pos.x-10 to pos.x+10.
        float centerX = pos.x;
        float centerY = pos.y;

        return new RectF(
                centerX - (float) width / 2 / scale,
                centerY - (float) height / 2 / scale,
                centerX + (float) width / 2 / scale,
                centerY + (float) height / 2 / scale
        );
    }


    /**
     * Fills a circle of the cursor's size with the BG colour, then draws the drawable over it
     * tinted with the accent colour. SRC_ATOP keeps the drawable's own shape and replaces only its
     * colour.
     */
    public Bitmap createCursorBitmap(Context context, int drawableResId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(context.getColor(R.color.BG));
        drawable.setColorFilter(new BlendModeColorFilter(Color.parseColor(DraftToolSettings.defaultAccentColor), BlendMode.SRC_ATOP));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(width / 2f, height / 2f, width / 2f, paint);
        // The 3-pixel inset leaves a ring of the background circle visible around the drawable.
        drawable.setBounds(3, 3, canvas.getWidth() - 3, canvas.getHeight() - 3);
        drawable.draw(canvas);
        return bitmap;
    }


    // Getter to fetch cached rect for current zoom scale, recomputing if scale changed
    public RectF getRect(float currentScale) {
        // The cache is keyed by exact float equality of the scale. Any change in zoom, however
        // small, rebuilds the rectangle.
        if (cachedRect != null && cachedScale == currentScale) {
            return cachedRect;
        }
        RectF newRect = computeRect(position, currentScale);
        cachedRect = newRect;
        cachedScale = currentScale;
        return newRect;
    }

    public void setPosition(CGPoint pos) {
        this.position = pos;
        // Uses the scale from the last getRect call, so a following getRect with that same scale
        // returns this updated rectangle.
        cachedRect = computeRect(pos, cachedScale);
    }
}
