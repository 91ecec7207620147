/*
 * Crops a bitmap to a circle for Glide and can draw a ring around it. transform does the drawing.
 * equals, hashCode and updateDiskCacheKey all use the three border values, so crops with different
 * borders are cached apart.
 */
package com.cyvivan.apk.activity.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation: crops the image to a circle and draws a ring of borderWidth px in
 * borderColor around its edge, at borderAlpha percent opacity.
 */
public class CircleCropTransformation extends BitmapTransformation {
    private static final String ID = "com.cyvivan.apk.activity.view.CircleCropTransformation";
    private final int borderWidth;
    private final int borderColor;
    private final int borderAlpha;

    public CircleCropTransformation(int borderWidth, int borderColor, int borderAlpha) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        this.borderAlpha = borderAlpha;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap result = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
        // A width of 0 or less returns the plain circle crop with no ring.
        if (borderWidth <= 0) {
            return result;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(borderColor);
        // setAlpha after setColor replaces the colour's own alpha. Example: borderAlpha 50 gives
        // round(127.5) = 128.
        paint.setAlpha(Math.round(255 * borderAlpha / 100f));
        // The ring lies inside the circle: its centre line is half a border in from the edge.
        float size = Math.min(result.getWidth(), result.getHeight());
        // Example: a 100 px result with a 4 px border gives a radius of 48. The stroke then spans
        // 46 to 50 px from the centre and ends at the edge.
        new Canvas(result).drawCircle(result.getWidth() / 2f, result.getHeight() / 2f, (size - borderWidth) / 2f, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CircleCropTransformation)) {
            return false;
        }
        CircleCropTransformation other = (CircleCropTransformation) o;
        return borderWidth == other.borderWidth && borderColor == other.borderColor && borderAlpha == other.borderAlpha;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 * 31 * 31 + borderWidth * 31 * 31 + borderColor * 31 + borderAlpha;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        // The three ints take 12 bytes and are added after the ID bytes.
        messageDigest.update(ByteBuffer.allocate(12).putInt(borderWidth).putInt(borderColor).putInt(borderAlpha).array());
    }
}
