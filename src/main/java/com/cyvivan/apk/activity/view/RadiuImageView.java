/*
 * Clips an image view's drawing to a rounded rectangle with four corner radii read from the
 * RoundCornerImageView styleable attributes. initAttributes resolves the radii during
 * construction, onLayout stores the current size, and onDraw combines both into a clip path before
 * the normal image drawing runs. Before the first layout the stored size is zero, so no clip is
 * applied.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyvivan.apk.R;

public class RadiuImageView extends  AppCompatImageView {
    // 视图宽度
    private float viewWidth;
    // 视图高度
    private float viewHeight;
    // 默认半径，当没有对某个角设置半径时采用
    private int  defaultRadius;
    // 左上角的半径
    private int  topLeftRadius;
    // 右上角的半径
    private int  topRightRadius;
    // 左下角的半径
    private int  bottomLeftRadius;
    // 右下角的半径
    private int  bottomRightRadius;
    // 未设置时的值，用来判断当前的角是否设置了半径
    private int  unsetValue = 0;

    public RadiuImageView(Context context) {
        this(context, null);
        initAttributes(context, null);
    }

    public RadiuImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAttributes(context, attrs);
    }

    public RadiuImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * 初始化属性
     * @param context Context
     * @param attrs 属性
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // 从xml文件中获取配置的属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView);
        // 默认半径
        defaultRadius = typedArray.getDimensionPixelOffset(2, unsetValue);
        // 左上角
        topLeftRadius = typedArray.getDimensionPixelOffset(1, unsetValue);
        // 右上角
        topRightRadius = typedArray.getDimensionPixelOffset(4, unsetValue);
        // 右下角
        bottomRightRadius = typedArray.getDimensionPixelOffset(3, unsetValue);
        // 左下角
        bottomLeftRadius = typedArray.getDimensionPixelOffset(0, unsetValue);
        // 如果某个角未设置则使用默认半径
        if (unsetValue == topLeftRadius) {
            // Because the unset marker is 0, a corner explicitly given a radius of 0 cannot be
            // told apart from an unset one and also receives the default radius.
            topLeftRadius = defaultRadius;
        }
        if (unsetValue == topRightRadius)     {
            topRightRadius = defaultRadius;
        }
        if (unsetValue == bottomRightRadius)     {
            bottomRightRadius = defaultRadius;
        }
        if (unsetValue == bottomLeftRadius)     {
            bottomLeftRadius = defaultRadius;
        }
        // 设置完成后记得回收对象
        typedArray.recycle();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // 抗锯齿并启用位图过滤
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // 获取最大宽、高度，绘制的时候不能超过这个范围
        int maxWidth = Math.max(topLeftRadius, bottomLeftRadius) + Math.max(topRightRadius, bottomRightRadius);
        // Example: top-left 20, bottom-left 10, top-right 15 and bottom-right 30 give 20 + 30 = 50
        // px across and 20 + 30 = 50 px down. A 100 x 40 view fails the height test below and is
        // drawn unclipped. Width passes when equal to the minimum, but height must be strictly
        // greater.
        int maxHeight = Math.max(topLeftRadius, topRightRadius) + Math.max(bottomLeftRadius, bottomRightRadius);
        // 如果当前的View的大小已经不满足四个角的范围则不进行裁剪
        if (viewWidth >= maxWidth && viewHeight > maxHeight) {
            //  绘制路径中的圆角
            Path path = new Path();
            // The outline runs clockwise from the end of the top-left corner. Each corner is a
            // quadratic curve whose control point is the rectangle's own corner, so corners are
            // parabolic rather than circular, and a radius of 0 gives a sharp corner.
            path.moveTo(topLeftRadius, 0);
            path.lineTo(viewWidth - topRightRadius, 0);
            path.quadTo(viewWidth, 0, viewWidth, topRightRadius);
            path.lineTo(viewWidth, viewHeight - bottomRightRadius);
            path.quadTo(viewWidth, viewHeight, viewWidth - bottomRightRadius, viewHeight);
            path.lineTo(bottomLeftRadius, viewHeight);
            path.quadTo(0, viewHeight, 0, viewHeight - bottomLeftRadius);
            path.lineTo(0, topLeftRadius);
            path.quadTo(0, 0, topLeftRadius, 0);
            // 根据路径裁剪
            canvas.clipPath(path);
        }

        // The clip is set before the superclass draws, so the image itself is cut to the outline.
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The size is stored after the superclass lays out, so onDraw builds the path from the
        // final bounds.
        super.onLayout(changed, left, top, right, bottom);
        // 记录视图宽高
        viewWidth = getWidth();
        viewHeight = getHeight();
    }
}
