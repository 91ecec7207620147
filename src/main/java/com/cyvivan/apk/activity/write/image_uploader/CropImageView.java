/*
 * Shows a bitmap behind a fixed crop frame centred in the view, then renders the framed area into
 * a new bitmap. The user can pan with one finger, pinch-zoom with two, or rotate and zoom with
 * overlay buttons. Every transform accumulates in one shared Matrix: setBitmap resets it to a
 * centred fit, the handlers post-concatenate moves, scales and rotations, and dispatchDraw and
 * getCropBitmap both draw through it. onLayout builds cropRect from cropWidth and cropHeight, so
 * cropRect is null until the first layout.
 */
package com.cyvivan.apk.activity.write.image_uploader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.cyvivan.apk.R;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import java.io.IOException;

public class CropImageView extends FrameLayout implements GestureDetector.OnGestureListener,
        View.OnTouchListener, View.OnClickListener {

    /**
     * 保存原始图片的Bitmap对象
     */
    private Bitmap bitmap;
    /**
     * Matrix对象，用于对图片做矩形变换
     */
    private Matrix matrix = new Matrix();
    /**
     * 图片的宽和高
     */
    private int bitmapWidth, bitmapHeight;
    /**
     * 手势识别器
     */
    private GestureDetector gestureDetector;
    /**
     * 表示模式还未设置
     */
    private int touchMode = 0;
    /**
     * 图片移动过程中上一次触摸点的x值和y值
     */
    private float dragX, dragY;
    /**
     * 图片缩放时用户两只手指的距离
     */
    private float lastSpacing;
    /**
     * 图片缩放比例
     */
    private float zoomScale = 1.0F;
    /**
     * 裁剪图片的尺寸
     */
    private int cropHeight, cropWidth;
    private float minZoom;
    /** 裁剪框对象*/
    private RectF cropRect;
    /** 显示设备的一些相关信息*/
    private DisplayMetrics displayMetrics;
    /** 画布过滤器*/
    private PaintFlagsDrawFilter drawFilter;
    /** 上一次触摸点的坐标，移动时临时存放两次触摸点之间的位移*/
    float touchX = 0, touchY = 0;

    /**
     * Callers can read this flag; it is true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    public Boolean touching = false;//当前是否在触摸状态中

    /**
     * Fills displayMetrics through getDisplay first, because centerImage and setBitmap(String)
     * read it. The crop size keeps its default until setCropSize or updateCropSize is called.
     */
    public CropImageView(Context context) {
        super(context);
        getDisplay();
        initViews();
    }

    /**
     * 画裁剪框之外的阴影区域
     *
     * @param canvas
     */
    private void drawMask(Canvas canvas) {
        // The four rectangles tile the area around cropRect without overlap: full-width bands
        // above and below, and side strips only as tall as the frame. They use the screen size
        // rather than the view size, and alpha 180 of 255 leaves the image faintly visible.
        Paint p = new Paint();
        p.setColor(getResources().getColor(R.color.TEXT));
        p.setStyle(Paint.Style.FILL);
        p.setAlpha(180);
        // 绘制阴影
        Rect rect = new Rect();
        // 裁剪框上方
        rect.top = 0;
        rect.left = 0;
        rect.right = getContext().getResources().getDisplayMetrics().widthPixels;
        rect.bottom = (int) cropRect.top;
        canvas.drawRect(rect, p);
        // 裁剪框下方
        rect.left = 0;
        rect.right = getContext().getResources().getDisplayMetrics().widthPixels;
        rect.top = (int) cropRect.bottom;
        rect.bottom = getContext().getResources().getDisplayMetrics().heightPixels;
        canvas.drawRect(rect, p);
        // 裁剪框左侧
        rect.left = 0;
        rect.right = (int) cropRect.left;
        rect.top = (int) cropRect.top;
        rect.bottom = (int) cropRect.bottom;
        canvas.drawRect(rect, p);
        // 裁剪框右侧
        rect.left = (int) cropRect.right;
        rect.right = getContext().getResources().getDisplayMetrics().widthPixels;
        rect.top = (int) cropRect.top;
        rect.bottom = (int) cropRect.bottom;
        canvas.drawRect(rect, p);
    }

    /**
     * 加载组件
     */
    private void initViews() {
        // Creates the detector with this view as its listener and routes the view's own touch
        // events to onTouch.
        gestureDetector = new GestureDetector(getContext(), this);
        // 设置Touch监听器
        setOnTouchListener(this);
        setLongClickable(true);
        // The rotate and zoom buttons live in a child view, so super.dispatchDraw paints them over
        // the image and the mask.
        View buttonContainer = LayoutInflater.from(getContext()).inflate(R.layout.crop_image_action, null);
        LayoutParams lps = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lps.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lps.bottomMargin = 5;
        this.addView(buttonContainer, lps);
        ImageButton rotate = (ImageButton) buttonContainer.findViewById(R.id.crop_rotate);
        rotate.setOnClickListener(this);
        ImageButton zoomIn = (ImageButton) buttonContainer.findViewById(R.id.crop_zoomin);
        zoomIn.setOnClickListener(this);
        zoomIn.setHapticFeedbackEnabled(false);
        ImageButton zoomOut = (ImageButton) buttonContainer.findViewById(R.id.crop_zoomout);
        zoomOut.setOnClickListener(this);
        zoomOut.setHapticFeedbackEnabled(false);
    }

    /**
     * 居中显示时对图片进行复位
     */
    private void centerImage() {
        // Starts from a fresh Matrix, discarding any earlier zoom, pan or rotation. The longer
        // side picks the screen dimension: a 2000×1000 bitmap on a 1080-wide screen gets s =
        // 1080/2000 = 0.54 and becomes 1080×540. Square or tall bitmaps use the screen height
        // instead.
        matrix = new Matrix();
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
        // 使用高宽中的较大值与屏幕尺寸求出缩放比例
        float s = bitmapWidth > bitmapHeight ?
                displayMetrics.widthPixels * 1.0F / bitmapWidth :
                displayMetrics.heightPixels * 1.0F / bitmapHeight;
        matrix.postScale(s, s); // 使图片缩放到屏幕大小
        // Before the first layout cropRect is null, so the image is only scaled and stays at the
        // top-left. Nothing but another setBitmap re-centres it later.
        if (cropRect == null) {
            return;
        }
        if (bitmapWidth != 0 && bitmapHeight != 0) {
            float deltaX = cropRect.centerX() - bitmapWidth * s / 2F;
            float deltaY = cropRect.centerY() - bitmapHeight * s / 2F;
            matrix.postTranslate(deltaX, deltaY);
        }
    }

    /**
     * 获取映射后的图片所在矩形
     *
     * @return
     */
    private RectF getMapedRect() {
        // Maps the untransformed bitmap bounds through the matrix; after a rotation this is the
        // axis-aligned box around the turned image. Its centre is the pivot for zoomBy and
        // rotateBy.
        RectF src = new RectF(0, 0, bitmapWidth, bitmapHeight);
        matrix.mapRect(src);
        return src;
    }


    /**
     * 读取图片EXIF信息中的旋转角度
     */
    public int readExifRotation(String filepath) {
        // Returns 90, 180 or 270 for the matching EXIF orientation and 0 for everything else. That
        // includes mirrored or undefined orientations and files that cannot be opened, whose
        // IOException is only printed.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int rotation = 0;
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                // 图片顺时针旋转了90度
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                // 图片顺时针旋转了180度
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                // 图片顺时针旋转了270度
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        }
        return rotation;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        //在画图之前，设置画布的过滤器为刚刚创建的过滤器
        if (bitmap != null) {
            // The background and image are painted only when a bitmap exists. The border, the mask
            // and then the child buttons follow in that order, so the buttons stay on top.
            canvas.setDrawFilter(drawFilter);
            canvas.drawColor(getResources().getColor(R.color.TEXT));
            canvas.drawBitmap(bitmap, matrix, null);
        }
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setAlpha(137);// 0-255
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(TOOLS.dip2px(getContext(), 2F));
        canvas.drawRect(cropRect, p);
        drawMask(canvas);
        super.dispatchDraw(canvas);
    }

    public void recycleBitmap() {
        // The field still points at the recycled bitmap, so call this only once the view will not
        // draw or crop again.
        if (bitmap != null) bitmap.recycle();
    }

    /**
     * 按给定的zoom数值缩放图片，每次缩放后将图片中心作为缩放中心点
     *
     * @param zoom 缩放比例
     */
    public void zoomBy(float zoom) {
        // Pivots on the centre of the image's current bounds, so the image grows or shrinks in
        // place. Factors multiply: 1.1 followed by 0.9 leaves 0.99 of the size.
        RectF current = getMapedRect();
        matrix.postScale(zoom, zoom, current.centerX(),
                current.centerY());
        postInvalidate();
    }

    /**
     * 给定中心点，按给定zoom数值进行缩放
     *
     * @param zoom   缩放比例
     * @param centerX X坐标
     * @param centerY Y坐标
     */
    public void zoomAt(float zoom, float centerX, float centerY) {
        // Scales about a given view point; the pinch handler passes the midpoint between the
        // fingers.
        matrix.postScale(zoom, zoom, centerX, centerY);
        postInvalidate();
    }

    /**
     * 返回经过变换的bitmap，即裁剪之后的bitmap
     *
     * @return
     */
    public Bitmap getCropBitmap() {
        if (bitmap == null) return null;
        // Output is exactly cropWidth×cropHeight in RGB_565, which has no alpha channel. cropRect
        // must already exist from a layout pass.
        Bitmap cached = Bitmap.createBitmap(cropWidth, cropHeight,
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(cached);
        canvas.setDrawFilter(drawFilter);
        // Shifting by the frame's top-left maps that corner to pixel (0,0). With cropRect at (100,
        // 520), the image point drawn at view (100, 520) becomes the first output pixel, and only
        // what lies inside the frame fits.
        canvas.translate(-cropRect.left, -cropRect.top);
        canvas.drawBitmap(bitmap, matrix, null);
        return cached;
    }

    /**
     * 获取显示设备的一些相关信息
     * @return
     */
    @Override
    public Display getDisplay() {
        // Overrides View.getDisplay and, as a side effect, fills displayMetrics from the default
        // display; the constructors call it for that effect.
        displayMetrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return display;
    }

    /**旋转图片**/
    public void rotateBy(float degrees) {
        // Pivots on the centre of the image's current bounds. Positive degrees turn clockwise on
        // screen because the y axis points down, and turns accumulate, so four 90° presses return
        // to the start.
        RectF currentRect = getMapedRect();
        matrix.postRotate(degrees, currentRect.centerX(), currentRect.centerY());
        postInvalidate();
    }

    /**
     * 设置裁剪图像宽和高
     * @param width
     * @param height
     */
    public void setCropSize(int width, int height) {
        cropWidth = width;
        cropHeight = height;
        // After requestLayout, onLayout rebuilds cropRect because its size no longer matches.
        requestLayout();
    }

    /**
     * 更新裁剪图像宽和高
     */
    public void updateCropSize() {
        getContext().getResources().getDisplayMetrics();
        int w = getContext().getResources().getDisplayMetrics().widthPixels;
        int h = getContext().getResources().getDisplayMetrics().heightPixels;
        // Keeps a 1:1.4 width-to-height frame at 80% of the limiting screen side. Portrait, 1080
        // wide: width 864, height (int)(864×1.4) = 1209. Landscape, 1080 high: height 864, width
        // (int)(864/1.4) = 617.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cropHeight = (int) (h * 0.8F);
            cropWidth = (int) (cropHeight / 1.4);
        } else {
            cropWidth = (int) (w * 0.8F);
            cropHeight = (int) (cropWidth * 1.4);
        }
        requestLayout();
    }

    @Override
    public void onClick(View view) {
        // Rotate turns 90° clockwise; the zoom buttons scale by 1.1 and 0.9 about the image
        // centre.
        switch (view.getId()) {
            case R.id.crop_rotate:
                rotateBy(90F);//顺时针旋转
                break;
            case R.id.crop_zoomin:
                zoomBy(1.1F);
                break;
            case R.id.crop_zoomout:
                zoomBy(0.9F);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Of the gesture callbacks, only onScroll changes the image; this one reports the event as
        // not consumed.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // cropRect is rebuilt when the view's bounds or the crop size changed.
        if (changed || cropRect == null || cropRect.width() != cropWidth || cropRect.height() != cropHeight) {
            // The frame is centred in the view's own size. A 1080×1920 view with an 880×880 crop
            // gives centre (540, 960) and cropRect (100, 520, 980, 1400).
            Rect frame = new Rect(0, 0, (r - l), (b - t));
            float cX = frame.centerX();
            float cY = frame.centerY();
            cropRect = new RectF(cX - cropWidth * 0.5F, cY - cropHeight * 0.5F,
                    cX + cropWidth * 0.5F, cY + cropHeight * 0.5F);
        }
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The detector reports distance as previous minus current position, so negating it moves
        // the image with the finger.
        matrix.postTranslate(-distanceX, -distanceY);
        postInvalidate();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Masking drops the pointer-index bits, so secondary-finger events match their cases.
        // touchMode is 1 for a one-finger drag, 2 for a pinch and -1 after the gesture ends.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A fresh gesture normally has one pointer, so this enters drag mode and anchors
                // both position pairs at the touch point.
                touchMode = motionEvent.getPointerCount();
                dragX = touchX = motionEvent.getX();
                dragY = touchY = motionEvent.getY();
                touching = true;//on touch（正在触摸）
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The spacing between pointers 0 and 1 becomes the pinch baseline.
                touchMode = 2;
                float x = motionEvent.getX(1) - motionEvent.getX(0);
                float y = motionEvent.getY(1) - motionEvent.getY(0);
                lastSpacing = (float) Math.sqrt(x * x + y * y);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer count still includes the finger being lifted, so 2 means one finger
                // remains. That finger becomes the new drag anchor, so the next move does not
                // jump. With three or more fingers down, the pinch simply continues.
                if (motionEvent.getPointerCount() == 2) {
                    int keep = motionEvent.getActionIndex() == 0 ? 1 : 0;
                    touchMode = 1;
                    dragX = touchX = motionEvent.getX(keep);
                    dragY = touchY = motionEvent.getY(keep);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // touchX and touchY briefly hold pointer 0's displacement since the last event,
                // which the pinch translation uses. They are reset to absolute coordinates after
                // the branch.
                touchX = motionEvent.getX() - touchX;//上次记录的触摸点距离现在触摸点的距离
                touchY = motionEvent.getY() - touchY;
                if (touchMode == 1) {
                    // Moves by the change since the anchor, then re-anchors, so each event applies
                    // only its own increment.
                    float deltaX = motionEvent.getX() - dragX;
                    float deltaY = motionEvent.getY() - dragY;
                    matrix.postTranslate(deltaX, deltaY);
                    postInvalidate();
                    dragX = motionEvent.getX();
                    dragY = motionEvent.getY();
                } else if (touchMode == 2) {//两只手指及以上的触摸点在移动，则认为是要缩放图片
                    try {
                        float dis_two = TOOLS.getDisFrom2Point(new CGPoint(motionEvent.getX(0), motionEvent.getY(0)),
                                new CGPoint(motionEvent.getX(1), motionEvent.getY(1)));
                        // The zoom factor is 1 + (new − old)/old, the exact ratio. Example: 200→250
                        // gives 1.25 and 250→200 gives 0.8.
                        float scale = (dis_two - lastSpacing) / lastSpacing;//缩放的级别计算
                        //计算两指中点
                        float defcenterX = Math.abs(motionEvent.getX(0) + motionEvent.getX(1)) / 2;
                        float defcenterY = Math.abs(motionEvent.getY(0) + motionEvent.getY(1)) / 2;
                        // First follows pointer 0's movement, then scales about the fingers'
                        // midpoint. Because lastSpacing is updated on every move, the increments
                        // multiply to the overall ratio: 200→220→250 applies 1.1 and then 250/220,
                        // together 1.25.
                        matrix.postTranslate(touchX, touchY);//实时给缩放矩阵设置参数
                        zoomAt(1+scale, defcenterX, defcenterY);//定点缩放
                        lastSpacing = dis_two;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                touchX = motionEvent.getX();
                touchY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP://手指抬起--说明这个触摸也就结束了。
                // Mode -1 makes further move events do nothing until the next ACTION_DOWN.
                touchMode = -1;
                touching = false;//up--touchmode 恢复默认值
                break;
            default:
                break;
        }
        // Consuming every event keeps the later move and up events coming to this view.
        return true;
    }

    /**
     * 构造方法中计算默认的裁剪尺寸，设置画布过滤器并加载按钮组件
     *
     * @param context
     * @param attrs
     */
    public CropImageView(Context context, AttributeSet attrs) {
        // The default frame is a square: the smaller screen side minus 150dp. At density 3 on a
        // 1080×1920 screen that is 1080 − 450 = 630 px per side, which also becomes the view's
        // minimum size.
        super(context, attrs);
        getDisplay();
        int min = Math.min(getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels)
                - TOOLS.dip2px(getContext(), 150F);
        cropHeight = min;
        cropWidth = min;

        setMinimumWidth(min);
        setMinimumHeight(cropHeight);
        //抗锯齿去锯齿
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        initViews();
    }

    /**
     * 获取新的图片，同时计算初始缩放比例
     *
     * @param bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        // A null bitmap is ignored and the current one kept. Otherwise centerImage resets the
        // matrix, so any earlier zoom, pan and rotation are lost.
        if (bitmap == null) return;
        this.bitmap = bitmap;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        centerImage();
        invalidate();
        requestLayout();
    }

    /**
     * 接收一个文件路径，根据该文件路径来加载图片并显示，进行一些前期处理（如缩放比例的处理，EXIF信息，文件压缩等）
     * @param filePath
     */
    public void setBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the file's dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Uses integer math. A 4000×3000 file on a 1080×1920 screen gives max(3, 1)×4/5 = 2,
        // halving each side. Ratios under 2 on both axes give 0, which is raised to 1, meaning no
        // subsampling.
        int scale = Math.max(Math.max(options.outWidth / displayMetrics.widthPixels,
                options.outHeight / displayMetrics.heightPixels) * 4 / 5, 1);
        options = new BitmapFactory.Options();
        options.inDensity = displayMetrics.densityDpi;
        options.inScaled = true;
        options.inSampleSize = scale;
        // RGB_565 stores 2 bytes per pixel instead of 4 and has no transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        setBitmap(BitmapFactory.decodeFile(filePath, options));
        // The EXIF rotation is applied after centring, about the image centre, and keeps the scale
        // computed for the unrotated size.
        int rotation = readExifRotation(filePath);
        if (rotation != 0) rotateBy(rotation);
    }

}
