/*
 * Draws connecting lines and two separately colored sets of filled arrowheads onto a SurfaceView
 * from three paths that callers fill in. A caller fetches the paths through the getters, clears
 * them with resetPaths, and appends geometry. It then calls redraw, which locks the surface,
 * repaints the background, draws all three paths and posts the frame. The surface callbacks and
 * run are empty, so frames appear only when redraw is called. Measurement sizes wrap_content
 * dimensions to 300 px.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvivan.apk.R;

public class RelationSetSurfaceView extends SurfaceView implements SurfaceHolder.Callback,Runnable {
    private SurfaceHolder holder;
    private Canvas canvas;
    private Paint linePaint;
    private Paint lArrowPaint;
    private Paint rArrowPaint;
    private Path linePath,rArrowPath,lArrowPath;


    public RelationSetSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }
    public RelationSetSurfaceView(Context context){
        super(context);
        setup();
    }

    private  void setup(){
        //获取用于管理surface的对象
        holder = getHolder();
        // The registered callbacks do nothing, so redraw produces a frame only while the surface
        // exists.
        holder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
        //实例化paint画笔
        linePaint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        linePaint.setStrokeWidth(2);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(getResources().getColor(R.color.TEXT));
        // The faint 0x2D alpha must come after setColor, which would otherwise reset it to the
        // color resource's alpha.
        linePaint.setAlpha(0x2D);

        rArrowPaint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        rArrowPaint.setStrokeWidth(1);
        rArrowPaint.setColor(getResources().getColor(R.color.TEXT));
        rArrowPaint.setStyle(Paint.Style.FILL);
        rArrowPaint.setAlpha(0xCC);

        lArrowPaint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        lArrowPaint.setStrokeWidth(1);
        lArrowPaint.setColor(getResources().getColor(R.color.CELLSELECTED));
        // With no setAlpha call, the left arrows keep whatever alpha the color resource carries.
        lArrowPaint.setStyle(Paint.Style.FILL);


        // 点所在的path
        linePath = new Path();
        rArrowPath = new Path();
        lArrowPath = new Path();
    }

    public void resetPaths(){
        linePath.reset();
        // All three paths are shared with callers, so skipping this reset makes each redraw repeat
        // earlier geometry.
        lArrowPath.reset();
        rArrowPath.reset();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void run() {
    }

    public void redraw(){
        try{
            //lockCanvas锁定整个surface，在缺省情况下含有整个surface，
            //在lockCanvas(Rect dirty)时，如果Rect为空则看作为缺省，若不为空则只绘制dirty区域
            canvas = holder.lockCanvas();
            //清除画布
            Paint p = new Paint();
            // Clearing first keeps a translucent background from blending over the previous frame.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(p);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            canvas.drawColor(getResources().getColor(R.color.BG));
            // Paths are drawn as lines, then right arrows, then left arrows, so left arrows end up
            // on top where they overlap.
            canvas.drawPath(linePath,linePaint);
            canvas.drawPath(rArrowPath,rArrowPaint);
            canvas.drawPath(lArrowPath,lArrowPaint);
        }catch(Exception e){

        }
        //防止canvas为null时异常，而使surfaceview无法释放
        if(canvas!=null){
            //确保每次绘制后都释放canvas
            holder.unlockCanvasAndPost(canvas);
        }
    }

    public Path getLArrowPath() {
        // Returns the field itself rather than a copy; additions show up at the next redraw.
        return lArrowPath;
    }

    public Path getLinePath() {
        return linePath;
    }

    public Path getRArrowPath() {
        return rArrowPath;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Only AT_MOST dimensions become 300 px, regardless of the parent's limit. Other modes
        // keep the size super.onMeasure set.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            // 都是包裹内容（即wrap_content模式），设置宽度和高度
            int desiredWidth = 300; // 设置你想要的宽度
            int desiredHeight = 300; // 设置你想要的高度
            setMeasuredDimension(desiredWidth, desiredHeight);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // 宽度为包裹内容（wrap_content模式），设置宽度
            int desiredWidth = 300; // 设置你想要的宽度
            setMeasuredDimension(desiredWidth, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // 高度为包裹内容（wrap_content模式），设置高度
            int desiredHeight = 300; // 设置你想要的高度
            setMeasuredDimension(widthSize, desiredHeight);
        }
    }
}
