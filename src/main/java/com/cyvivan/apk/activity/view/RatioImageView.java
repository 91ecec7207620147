/*
 * Sizes an image view from a fixed aspect ratio. The ratio comes either from XML or, when a flag
 * asks for it, from the loaded drawable's width-to-height ratio. The constructor and both image
 * setters recompute the drawable ratio, and the setters request a new layout. onMeasure then turns
 * the known side into an exact size for the other side. Having both a width ratio and a height
 * ratio set makes measurement throw.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyvivan.apk.R;

public class RatioImageView extends AppCompatImageView {
    //是否按图片宽高比计算宽度（高度固定）
    private boolean ratioFromWidth = false;
    //是否按图片宽高比计算高度（宽度固定）
    private boolean ratioFromHeight = false;
    //图片的宽高比
    private float drawableRatio = -1;
    //控件宽度 / 控件高度 = widthRatio  已知控件高度，按此比例计算宽度
    private float widthRatio = -1;
    //控件高度 / 控件宽度 = heightRatio  已知控件宽度，按此比例计算高度
    private float heightRatio = -1;
    public RatioImageView(Context context) {
        this(context,null);
    }
    public RatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
        if (getDrawable()!=null){
            // Field initializers run only after super returns, so the ratio is computed here from
            // whatever drawable the superclass set up. A zero intrinsic height gives infinity or
            // NaN from float division, not an exception.
            drawableRatio = (getDrawable().getIntrinsicWidth() * 1f) / getDrawable().getIntrinsicHeight();
        }
    }

    private void initAttributes(AttributeSet attrs){
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        ratioFromWidth = typedArray.getBoolean(2, ratioFromWidth);
        ratioFromHeight = typedArray.getBoolean(1,ratioFromHeight);
        heightRatio = typedArray.getFloat(0, heightRatio);
        widthRatio = typedArray.getFloat(3, widthRatio);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A positive drawable ratio overrides the XML value, and the width flag wins if both flags
        // are set. Example: a 400 x 200 drawable gives 2, so with the width flag a height of 150
        // measures 300 wide. With the height flag the ratio becomes 0.5, and a width of 300 gives
        // a height of 150.
        if (drawableRatio>0 ) {
            if (ratioFromWidth) {
                widthRatio = drawableRatio;
            }else if (ratioFromHeight){
                heightRatio = 1f / drawableRatio;
            }
        }
        // A ratio written from the drawable stays set, so combining a flag with the opposite XML
        // ratio throws here on every measure.
        if (heightRatio>0 && widthRatio>0){
            throw new RuntimeException("高度和宽度不能同时设置百分比！！");
        }
        if (widthRatio>0){
            // Only the size part of the spec is used, so a height of 0 gives a width of 0. The
            // cast truncates, for example 101 x 1.5 = 151.5 becomes 151.
            int height = MeasureSpec.getSize(heightMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (height * widthRatio), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));
        }else if (heightRatio>0 ){
            int width = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (width * heightRatio), MeasureSpec.EXACTLY));
        }else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (getDrawable() != null){
            drawableRatio = (getDrawable().getIntrinsicWidth() * 1f) / getDrawable().getIntrinsicHeight();
            // Only a positive ratio with a flag set needs a relayout; a NaN ratio also fails the >
            // 0 test.
            if (drawableRatio>0 && (ratioFromWidth || ratioFromHeight)){
                //按图片比例重新测量
                requestLayout();
            }
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Loading by resource id recomputes the ratio here the same way setImageDrawable does.
        super.setImageResource(resId);
        if (getDrawable() != null){
            drawableRatio = (getDrawable().getIntrinsicWidth() * 1f) / getDrawable().getIntrinsicHeight();
            if (drawableRatio>0 && (ratioFromWidth || ratioFromHeight)){
                //按图片比例重新测量
                requestLayout();
            }
        }
    }
}
