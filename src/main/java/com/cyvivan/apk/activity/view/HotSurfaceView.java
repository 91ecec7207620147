/*
 * Draws a heat-map grid of role activity: one row per role and one square cell per value in that
 * role's heatValues list, with fill opacity growing with the value up to 80. setData stores the
 * lists, pan offsets, zoom and title mode, and drawFrame, called by the owner, locks the surface
 * and redraws everything from those fields. Cell size comes from the height of sample text at the
 * zoomed title size. Column numbers sit above the first row, and role titles are right-aligned in
 * a left margin as wide as four characters.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvivan.apk.R;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import java.util.List;
import java.util.Map;

public class HotSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {

    private SurfaceHolder holder;
    private Paint paint;
    /**
     * Indexed by row, then column; rows match roleList, and each row may hold its own number of
     * columns.
     */
    private List<List<Integer>> heatValues;
    private List<CGPoint> startPoints;
    private List<CGPoint> endPoints;
    private Map<String, Integer> counts;
    private Integer maxValue;
    private List<roles> roleList;
    private Float scale;
    /**
     * Pan offsets in pixels added to every cell position; during drawing, an offsetX above 0 is
     * reset to 0.
     */
    private double offsetY;
    private double offsetX;
    private double radius;
    private double angle;
    private String selectedUuid;
    private Integer textHeight;
    private Canvas canvas;
    /**
     * When false, titles are shortened by TOOLS.strShowLimit to fit the narrow margin.
     */
    private boolean fullTitle = false;
    private float titleSize; //角色名的字号

    PointF touchPoint = new PointF();

    private void initialize() {
        // holder可以认为是surface的控制器，用它来操作surface
        holder = this.getHolder();
        // 注册一个监听器
        holder.addCallback(this);
        /* 设置焦点 */
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // 设置常亮
        this.setKeepScreenOn(true);
        /* canvas */
        this.scale = 1f;
        this.radius = 0;
        this.selectedUuid = "";
        this.angle = 0;
        /* 画笔初始化 */
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStrokeWidth(2); //画笔宽度
        // Right alignment makes the x passed to drawText the right edge of the text, which both
        // the titles and the column numbers rely on.
        paint.setTextAlign(Paint.Align.RIGHT);

        this.titleSize = TOOLS.sp2px(getContext(), 18f);
    }

    public void clear(){
    }

    /**
     * Only stores the values; nothing is drawn until drawFrame runs.
     */
    public void setData(List<roles> roleList, List<List<Integer>> heatValues, String selectedUuid, double offsetX, double offsetY, float scale, boolean fullTitle){
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.maxValue = maxValue;
        this.counts = counts;
        this.scale = scale;
        this.selectedUuid = selectedUuid;
        this.roleList = roleList;
        this.heatValues = heatValues;
        this.fullTitle = fullTitle;
    }

    public HotSurfaceView(Context context) {
        super(context);
        initialize();
    }

    public HotSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    // 绘制界面
    public void drawFrame() {
        try {
            // If lockCanvas returns null, the next call throws, and the catch below ends the frame
            // without drawing.
            this.canvas = holder.lockCanvas();
            Paint mPaint = new Paint();
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            this.canvas.drawPaint(mPaint);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            this.canvas.drawColor(getResources().getColor(R.color.BG));

            if(this.roleList != null & this.heatValues != null &
                    this.roleList.size()!=0 & this.heatValues.size() != 0){
                // Text size, and therefore cell size, scales with zoom; the four-character sample
                // sets the title margin's width.
                paint.setTextSize(titleSize * scale);
                Rect rect = new Rect();
                paint.getTextBounds("四个名字", 0, 4, rect);
                this.textHeight = rect.height();

                float lineHeight = this.textHeight; // 行高
                float lineWidth = rect.width(); // 列宽

                for (int row = 0; row < this.roleList.size(); row++) {
                    for (int col = 0; col < this.heatValues.get(row).size(); col++) {
                        // 计算单元格坐标
                        if (this.offsetX > 0){
                            this.offsetX = 0;
                        }
                        // With lineHeight 40, lineWidth 160, zoom 1 and no pan, row 1, column 2
                        // lands at x = 80+160+5 = 245 and y = 40+80+3 = 123; the 80 px top band
                        // holds the column numbers.
                        float x = (float) (lineHeight * col + lineWidth + this.offsetX + 5 * this.scale);
                        float y = (float) (lineHeight * row + this.offsetY + 80) + 3 * this.scale;

                        // Cells are culled against the display size rather than the view size.
                        // They are also hidden once they enter the title margin or rise above
                        // textHeight.
                        if (y < getResources().getDisplayMetrics().heightPixels && y > this.textHeight) {
                            if (x < getResources().getDisplayMetrics().widthPixels && x > lineWidth) {
                                Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                                cellPaint.setStyle(Paint.Style.FILL);
                                cellPaint.setColor(getContext().getResources().getColor(R.color.TEXT));
                                // Fill opacity is value/80, capped at 1, so 40 gives alpha 127 and
                                // 120 gives 255.
                                float p = (float) this.heatValues.get(row).get(col) / 80f;
                                if (p > 1) {
                                    p = 1;
                                }
                                cellPaint.setAlpha((int) (p * 255));
                                this.canvas.drawRect(x, y, x + lineHeight, y + lineHeight, cellPaint);
                                // A second pass with a full-opacity stroke outlines the cell over
                                // its fill.
                                cellPaint.setStyle(Paint.Style.STROKE);
                                cellPaint.setColor(getResources().getColor(R.color.CELLEXPORTBG));
                                cellPaint.setAlpha(255);
                                this.canvas.drawRect(x, y, x + lineHeight, y + lineHeight, cellPaint);
                            }
                        }

                        // 首行上方绘制列序号
                        if (row == 0 && y < getResources().getDisplayMetrics().heightPixels && x < getResources().getDisplayMetrics().widthPixels && x > lineWidth) {
                            String text = (col + 1) + "";
                            paint.setTextSize(TOOLS.sp2px(this.getContext(), 10f) * this.scale);
                            paint.getTextBounds(text, 0, text.length(), rect);
                            float textLength = rect.width();
                            float textHeight = rect.height();
                            // Places the number one cell height above the first row, but never
                            // closer to the top than its own height, so numbers stay pinned at the
                            // top as rows scroll up.
                            float bottom = textHeight + y - lineHeight; // 置于线上方
                            if (bottom < textHeight) {
                                bottom = textHeight;
                            }
                            // With right alignment, x plus half the cell plus half the text width
                            // centres the number over its cell.
                            canvas.drawText(
                                    text,
                                    x + (lineHeight + textLength) / 2,
                                    bottom + textHeight / 2,
                                    paint
                            );
                        }
                    }
                    // Column numbers change the paint's size, so colour, size and alpha are
                    // restored before each title.
                    paint.setColor(getResources().getColor(R.color.TEXT));  //设置颜色
                    paint.setTextSize(this.titleSize * this.scale);
                    paint.setAlpha(221); //透明度
                    String title = this.roleList.get(row).getTitle();
                    if (!fullTitle){
                        title = TOOLS.strShowLimit(this.roleList.get(row).getTitle(), 1, "..");
                    }
                    // The baseline is the bottom of the row's band, and x = lineWidth is the
                    // title's right edge.
                    canvas.drawText(title, lineWidth, (float) (lineHeight * (row+1) + this.offsetY + 80), paint);
                }
            }
        } catch (Exception e) {
            //TODO 为什么会捕获错误
        }
        if (this.canvas != null) {
            holder.unlockCanvasAndPost(this.canvas);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //通知父组件不要拦截子view事件
        this.getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * wrap_content (AT_MOST) falls back to 300 px on that axis; other modes keep the size from
     * super.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        if (
                widthSpecMode == MeasureSpec.AT_MOST &&
                        heightSpecMode == MeasureSpec.AT_MOST
        ) {

            setMeasuredDimension(300, 300);
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(300, heightSpecSize);
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSpecSize, 300);
        }
    }

    // 触控事件
    public boolean onTouchEvent(MotionEvent event) {
        // The check uses the View's scale property; a horizontal move of more than 5 px on an
        // enlarged view asks the parent not to intercept.
        int aciton = event.getAction();
        switch (aciton) {
            case MotionEvent.ACTION_DOWN:
                touchPoint.x = event.getX();
                touchPoint.y = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 判断是否横向拖动
                if (
                        getScaleX() > 1 &&
                                Math.abs(event.getX() - touchPoint.x) > 5) {
                    // 通知父组件不要拦截子view事件
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * No thread or surface event draws anything; drawFrame runs only when it is called.
     */
    @Override
    public void run() {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
