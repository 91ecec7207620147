/*
 * Draws a radial relationship chart on a SurfaceView. Each role gets a spoke from an inner circle
 * out to a ring 300 px further out, with its title written along the spoke, and role pairs from
 * the relations map are joined by curves through the center whose opacity and thickness follow the
 * pair's count. setData stores the roles, center, zoom and selection and precomputes both rings of
 * points; drawFrame, called by the owner, locks the surface, renders from those points and posts
 * it. Touch handling only keeps parent views from taking the gesture.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.CGPoint_D;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FatesSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {

    private SurfaceHolder holder;
    private Paint paint;
    private List<CGPoint_D> startPoints;
    private List<CGPoint_D> endPoints;
    /**
     * Keys are two role uuids joined by "_", and values are the pair's count; entries with a count
     * of zero are not drawn.
     */
    private Map<String, Integer> relations;
    private Integer maxCount;
    private List<roles> roleList;
    private Float scale;
    private double centerY;
    private double centerX;
    private double radius;
    /**
     * Start angle in degrees for the first spoke; drawFrame advances it, but only setData turns it
     * into points.
     */
    private double angle;
    /**
     * Uuid of the highlighted role; the empty string means nothing is selected.
     */
    private String selectedUuid;
    private Integer textHeight;
    private Canvas canvas;
    /**
     * Shared path holding the spokes; drawFrame only appends to it, and clearPath is what empties
     * it.
     */
    private Path path;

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
        paint.setColor(getContext().getResources().getColor(R.color.TEXT));  //设置颜色
        paint.setStyle(Paint.Style.FILL); // 设置风格为填充
        paint.setAlpha(221); //透明度

        paint.setTextSize(35);
        Rect rect = new Rect();
        // Measures a fixed 9-character sample at size 35 to get one text line's height, used for
        // spoke spacing and label offset.
        paint.getTextBounds("我需要获得文字高度", 0, 9, rect);
        this.textHeight = rect.height();
        /* 空的路径 */
        path = new Path();
    }

    /**
     * Steps 360/count degrees from the current angle until a full turn is done, so count 4 at
     * angle 0 gives points at 0, 90, 180 and 270 degrees. Because screen y grows downward, the
     * angles run clockwise.
     */
    private List<CGPoint_D> createCirclePoints(double x0, double y0, double r, int count){
        List<CGPoint_D> points = new ArrayList<>();
        double tmpAngle = this.angle;
        float angleEach = 360f / count;
        while (tmpAngle < this.angle + 360){
            double v = Math.PI / 180 * tmpAngle;
            double x = x0 + r * Math.cos(v);
            double y = y0 + r * Math.sin(v);
            points.add(new CGPoint_D(x, y));
            tmpAngle += angleEach;
        }
        return points;
    }

    public void clearPath(){
        this.path.reset();
    }
    /**
     * Recomputes the radius and both point rings, so it must run before drawFrame and again
     * whenever new roles, center or angle should show.
     */
    public void setData(List<roles> roleList, double centerX, double centerY, float scale, Map<String, Integer> relations, Integer maxCount, String selectedUuid){
        this.centerX = centerX;
        this.centerY = centerY;
        this.maxCount = maxCount;
        this.relations = relations;
        this.scale = scale;
        this.selectedUuid = selectedUuid;
        this.roleList = roleList;

        // The chord between neighbouring spokes is 2r·sin(π/n); solving for a chord equal to
        // textHeight keeps adjacent labels one text line apart. With 60 roles, sin(π/60)≈0.0523,
        // so a textHeight of 26 gives r≈248.
        this.radius = textHeight / (Math.sin(Math.PI / this.roleList.size()) * 2);
        // Below 2 roles the formula gives no usable radius (sin π is about zero, and an empty list
        // divides by zero), so 150 px is used; 150 is also the floor for small role counts.
        if (this.radius < 150 || this.roleList.size() < 2) this.radius = 150;
        this.startPoints = createCirclePoints((float) this. centerX, (float) this.centerY, this.radius, this.roleList.size());
        this.endPoints = createCirclePoints((float) this. centerX, (float) this.centerY, this.radius + 300, this.roleList.size());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //通知父组件不要拦截子view事件
        this.getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    public FatesSurfaceView(Context context) {
        super(context);
        initialize();
    }

    public FatesSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    // 绘制界面
    public void drawFrame() {
        try {
            // lockCanvas can return null when no surface exists yet; the next draw call then
            // throws and the catch below absorbs it.
            this.canvas = holder.lockCanvas();

            Paint mPaint = new Paint();
            // CLEAR wipes the previous frame to transparent before the background colour is laid
            // down.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            this.canvas.drawPaint(mPaint);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            // Zoom is applied around the view's center, so everything drawn afterwards, including
            // the setData points, is scaled by the same factor.
            this.canvas.scale(this.scale, this.scale, getWidth()/2, getHeight()/2);
            this.canvas.drawColor(getContext().getResources().getColor(R.color.BG));
            // 绘制
            this.angle += 0.01; //每次转动多少

            // Spokes are appended to the shared path, which still holds earlier spokes unless
            // clearPath ran in between.
            for (int i = 0; i < this.roleList.size(); i++){
                this.path.moveTo((float) this.startPoints.get(i).x, (float) this.startPoints.get(i).y);
                this.path.lineTo((float) this.endPoints.get(i).x, (float) this.endPoints.get(i).y);
            }

            //先把线全绘制了，然后在画布上画字
            paint.setColor(getContext().getResources().getColor(R.color.TEXT));  //设置颜色
            paint.setFakeBoldText(false);
            paint.setAlpha(221); //透明度
            this.canvas.drawPath(path, paint);


            for (int i = 0; i < this.roleList.size(); i++){
                //画文字，需要画字的路径
                Path textPatch = new Path();
                textPatch.moveTo((float) this.startPoints.get(i).x, (float) this.startPoints.get(i).y);
                textPatch.lineTo((float) this.endPoints.get(i).x, (float) this.endPoints.get(i).y);

                if (this.selectedUuid.equals(this.roleList.get(i).getUuid())){
                    paint.setColor(getContext().getResources().getColor(R.color.CELLSELECTED));  //设置颜色
                    paint.setFakeBoldText(true);
                } else {
                    paint.setColor(getContext().getResources().getColor(R.color.TEXT));  //设置颜色
                    paint.setFakeBoldText(false);
                }
                paint.setAlpha(221); //透明度

                // Text starts 5 px along the spoke and is shifted textHeight/2.5 off the line,
                // which roughly centres the glyphs on it. The title passes through
                // DataSyncManager.truncateIfNotVip first.
                canvas.drawTextOnPath(DataSyncManager.getInstance().truncateIfNotVip(this.roleList.get(i).getTitle()), textPatch, 5, (float) (this.textHeight / 2.5), paint);
            }

            //画角色连接线
            for (Map.Entry<String, Integer> entry: this.relations.entrySet()) {
                float value = entry.getValue();
                if (value != 0){
                    String key = entry.getKey();
                    // Key "a_b" splits into role ids a and b, and their positions in roleList
                    // choose which inner points the curve joins.
                    String[] split = key.split("_");
                    String roleId1 = split[0];
                    String roleId2 = split[1];
                    int index1 = -1;
                    int index2 = -1;
                    for (int i = 0; i < this.roleList.size(); i++){
                        if (roleId1.equals(this.roleList.get(i).getUuid())){
                            index1 = i;
                        }
                        if(roleId2.equals(this.roleList.get(i).getUuid())){
                            index2 = i;
                        }
                    }
                    Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                    linePaint.setColor(getContext().getResources().getColor(R.color.TEXT));
                    linePaint.setStyle(Paint.Style.STROKE);
                    // Strength is the pair's count divided by the overall maximum; for example, 4
                    // of 8 gives 0.5.
                    float percent = (float) (value/this.maxCount);

                    // When a role is selected, curves that do not touch it are skipped. The
                    // remaining curves are rescaled against the largest count among pairs that
                    // include the selected role, so its strongest link is drawn at full strength.
                    if (!"".equals(this.selectedUuid)){
                        if (this.roleList.get(index1).getUuid().equals(this.selectedUuid) || this.roleList.get(index2).getUuid().equals(this.selectedUuid)){ // 匹配选中的角色Id
                            linePaint.setColor(getContext().getResources().getColor(R.color.CELLSELECTED));
                        } else {
                            continue;
                        }
                        float sValue = 0;
                        for (Map.Entry<String, Integer> sEntry: this.relations.entrySet()) {
                            key = sEntry.getKey();
                            split = key.split("_");
                            roleId1 = split[0];
                            roleId2 = split[1];
                            if (roleId1.equals(this.selectedUuid) || roleId2.equals(this.selectedUuid)){  // 只匹配选中的角色Id最大值
                                int thisValue = sEntry.getValue();
                                if (thisValue > sValue){
                                    sValue = thisValue;
                                }
                            }
                        }
                        percent = (float) (value/sValue);
                    }

                    float x1 = (float) this.startPoints.get(index1).x;
                    float y1 = (float) this.startPoints.get(index1).y;
                    float x2 = (float) this.startPoints.get(index2).x;
                    float y2 = (float) this.startPoints.get(index2).y;

                    Path linePath = new Path();
                    linePath.moveTo(x1, y1);
                    // Using the chart center as the control point bends each curve inward instead
                    // of cutting straight across the ring.
                    linePath.quadTo((float) this.centerX, (float) this.centerY, x2, y2);
                    // Strength 0.5 gives alpha 127 and a 5 px stroke. Strength 0.05 would give
                    // 12.75 and 0.5, which are raised to 20 and 1 px so weak links stay visible.
                    float alpha = 255 * percent;
                    if (alpha < 20) alpha = 20;
                    linePaint.setAlpha((int) alpha);
                    float strokeWidth = 10 * percent;
                    if (strokeWidth < 1) strokeWidth = 1;
                    linePaint.setStrokeWidth(strokeWidth);
                    canvas.drawPath(linePath, linePaint);

                }
            }
        } catch (Exception e) {
            //TODO 为什么会捕获异常？
        }
        // Posting is needed whenever lockCanvas succeeded; otherwise the surface stays locked.
        if (this.canvas != null) {
            holder.unlockCanvasAndPost(this.canvas);
        }
    }

    /**
     * For wrap_content (AT_MOST) on an axis, that axis gets a fixed 300 px; EXACTLY and
     * UNSPECIFIED keep the size from super.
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
        // getScaleX is the View's own scale property, not the scale field; a horizontal move of
        // more than 5 px on an enlarged view asks the parent not to intercept.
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
     * run and the surface callbacks are empty, so no thread or surface event triggers drawing;
     * drawFrame runs only when it is called.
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
