/*
 * Turns a Glide image into a circle with a coloured ring. transform crops the image through
 * Glide's circle crop and then strokes a circle over the result. equals, hashCode and
 * updateDiskCacheKey give Glide a cache identity built from the border width and colour, so
 * transforms with different borders are cached apart.
 */
package com.cyvivan.apk.activity.write.treeview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that crops a bitmap to a circle and draws a ring of the given width (px)
 * and colour around it.
 */
public class CircleBorderTransform extends BitmapTransformation {

    /**
     * Prefix of both the hash and the disk cache key, so this transformation's cache entries are
     * told apart from other transformations'.
     */
    private static final String ID = "com.cyvivan.apk.activity.write.treeview.CircleBorderTransform";

    private final int borderWidth;
    private final int borderColor;

    public CircleBorderTransform(int borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap circle = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(borderColor);
        Canvas canvas = new Canvas(circle);
        float size = Math.min(circle.getWidth(), circle.getHeight());
        // A stroke is centred on its radius, so the radius is pulled in by half the border width
        // to keep the whole ring inside the bitmap. For example, a 100 px side with borderWidth 10
        // gives radius 45, and the stroke then covers 40 to 50 px from the centre.
        canvas.drawCircle(circle.getWidth() / 2f, circle.getHeight() / 2f, (size - borderWidth) / 2f, paint);
        // Detaches the canvas from the bitmap before the bitmap goes back to Glide.
        canvas.setBitmap(null);
        return circle;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CircleBorderTransform)) {
            return false;
        }
        CircleBorderTransform other = (CircleBorderTransform) o;
        return other.borderWidth == borderWidth && other.borderColor == borderColor;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + borderWidth * 31 + borderColor;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + borderWidth + borderColor).getBytes(Charset.forName("UTF-8")));
    }
}
