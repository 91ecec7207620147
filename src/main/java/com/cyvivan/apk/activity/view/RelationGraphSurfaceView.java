/*
 * Draws connecting lines and filled arrowheads onto a SurfaceView from two paths that callers
 * build directly. Callers fetch the paths through the getters, call resetPaths before adding new
 * geometry, then call redraw. redraw locks the surface, repaints the background and both paths,
 * and posts the frame. Nothing redraws on its own, because the surface callbacks and run are
 * empty. Touch handling keeps ancestors from intercepting gestures, and measurement gives
 * wrap_content dimensions a fixed 300 px.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvivan.apk.R;

public class RelationGraphSurfaceView extends SurfaceView implements SurfaceHolder.Callback ,Runnable {
    private SurfaceHolder holder;
    private Canvas canvas;
    private Paint linePaint;
    private Paint arrowPaint;
    private Path linePath,arrowPath;

    /**
     * Holds the position of the latest ACTION_DOWN, which onTouchEvent uses to measure horizontal
     * drag distance.
     */
    PointF touchStart = new PointF();

    public RelationGraphSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }
    public RelationGraphSurfaceView(Context context){
        super(context);
        setup();
    }

    private  void setup(){
        //获取用于管理surface的对象
        holder = getHolder();
        // The registered callbacks do nothing, so redraw draws only while the surface exists;
        // lockCanvas returns null otherwise.
        holder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
        //实例化paint画笔
        linePaint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        linePaint.setStrokeWidth(2);
        linePaint.setColor(getContext().getResources().getColor(R.color.CELLSELECTED));
        linePaint.setStyle(Paint.Style.STROKE);
        // setAlpha after setColor replaces the alpha of the resource color; swapping the two calls
        // would let the color's own alpha win.
        linePaint.setAlpha(0xDD);


        arrowPaint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        arrowPaint.setStrokeWidth(1);
        arrowPaint.setColor(getContext().getResources().getColor(R.color.CELLSELECTED));
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setAlpha(0xCC);


        // 点所在的path
        linePath = new Path();
        arrowPath = new Path();
    }

    public void resetPaths(){
        // Callers hold these same path objects, so without a reset every redraw would repeat all
        // previously added segments.
        linePath.reset();
        arrowPath.reset();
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
            // The CLEAR pass wipes the previous frame's pixels first, so a translucent background
            // color is not blended over old content.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(p);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            canvas.drawColor(getResources().getColor(R.color.BG));
            // Lines are drawn before arrowheads, so arrow fills sit on top of the line ends.
            canvas.drawPath(linePath,linePaint);
            canvas.drawPath(arrowPath,arrowPaint);
        }catch(Exception e){

        }
        //防止canvas为null时异常，而使surfaceview无法释放
        if(canvas!=null){
            //确保每次绘制后都释放canvas
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * 处理滑动冲突
     * */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event, including the initial down, tells the parent chain not to intercept, so
        // enclosing scroll containers stop taking this view's gestures.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    public Path getArrowPath() {
        // Returns the field itself, so shapes a caller adds appear at the next redraw.
        return arrowPath;
    }

    public Path getLinePath() {
        return linePath;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Only AT_MOST dimensions are replaced, with 300 px even when the parent's limit is
        // smaller. EXACTLY and UNSPECIFIED dimensions keep the size super.onMeasure chose.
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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                touchStart.x = event.getX();
                touchStart.y =  event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // This repeats the request from dispatchTouchEvent, but only while scaled above 1
                // and after more than 5 px of horizontal movement from the down point.
                if(getScaleX()>1.0f && Math.abs(event.getX() - touchStart.x)>5){
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }

        return super.onTouchEvent(event);
    }

}
