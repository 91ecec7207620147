/*
 * Renders an editable map on a SurfaceView and lets the user pan, zoom and pick map elements.
 * setData stores the map record and display options and resets the state; the public elements list
 * is then filled by callers. drawAll builds each enabled layer (image or background, ocean, land,
 * states, rivers, routes, cities, icons) into a Picture kept in layerCache, composes the cached
 * layers into cachedPicture and replays it through matrix until invalidateLayers, resetLayers or a
 * size change clears it. matrix maps map units to surface pixels, and baseScale turns surface
 * pixels into view pixels. Land must be built before states and rivers because it sets clipPath,
 * which they clip to; updateViewSize must run before drawing so that baseScale and matrix exist.
 */
package com.cyvivan.apk.activity.write.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.map.mapFun.MapGeometryUtils;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapElement;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapOption;
import com.cyvivan.apk.activity.write.map.mapFun.quadTree.QuadTree;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.CGPoint_D;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as its own SurfaceHolder callback. The surface buffer is fixed to a
 * preview-sized width (600 or 1200 pixels), and the system stretches that buffer over the view, so
 * all drawing happens in surface pixels and is then scaled by baseScale.
 */
public class MapCanvasView extends SurfaceView implements SurfaceHolder.Callback  {
    //有大图的情况下计算size的最大最小宽度
    public static int maxWidth = 1920;
    /**
     * Length in map units that the longer side of an image used as the map is scaled to by
     * computeBitmapMatrix.
     */
    public static int minWidth = 1280;
    public static int sizeLimit  = 200 ;
    public static final float dotRadiusDp = 8;
    //设备配置
    public int surfaceWidth = -1;
    public int surfaceHeight = -1;
    /**
     * View pixels per surface pixel, equal to view width divided by surfaceWidth. It is 0 until
     * the first sizing, and updateViewSize treats a value of 0 or less as "no previous scale".
     */
    public float baseScale = 0;
    public  MapOption option;
    public List<MapElement> elements;
    /**
     * While true, drawAll only replays the existing composition (or draws nothing if there is
     * none) and builds no layers.
     */
    public boolean suspended = false;
    /**
     * Union of all land outlines with even-odd fill, set by buildLandLayer, and the clip that the
     * river and state layers record under. It is an empty Path when the map has no land.
     */
    private Path clipPath;
    /**
     * Maps map coordinates to surface pixels. Multiply the result by baseScale to get view pixels,
     * as mapToScreen and toMapPoint do.
     */
    public Matrix matrix;
    /**
     * Recorded Picture per layer, keyed by an element type's ordinal as a string or by a fixed
     * name. A missing key makes drawAll rebuild that layer; a present key is reused as is.
     */
    private Map<String, Picture> layerCache;
    /**
     * All cached layers composed at scale 1. While it is non-null, drawAll skips layer building
     * and replays only this picture.
     */
    private Picture cachedPicture;
    /**
     * Highlight for the element most recently picked by setHoverElement, drawn above the map.
     */
    private Picture hoverPicture;
    private SurfaceHolder holder;
    private Bitmap mapBitmap;
    /**
     * Preference key for the display dictionary: the map uuid, "_" and a string resource.
     */
    String styleDicKey;
    /**
     * View size seen on the last successful updateViewSize, used to detect a real change.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    /**
     * Holds the ordinal strings of the element types enabled for display. isLayerEnabled tests
     * only whether a key is present, never its value.
     */
    Map<String, String> styleDic;
    /**
     * When true, the layer builders skip elements with no point inside the view. Preview and
     * export turn it off so that the whole map is recorded.
     */
    private Boolean clipToViewport = true;
    private book_maps bookMap;
    /**
     * Text size found by fitTextSize, keyed "size_" plus the title length. It is cleared whenever
     * the layers depend on a new zoom.
     */
    private Map<String, Number> sizeCache;
    /**
     * Bounds that zoomBy checks against the matrix's own scale value (values[0]), not against
     * getZoom, which also includes baseScale.
     */
    public final float minZoom = 0.5f;
    public   final float maxZoom = 20;
    private Boolean initialFlag = true;

    public MapCanvasView(Context context) {
        super(context);
        initHolder();
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (updateViewSize(w, h) && getHolder().getSurface().isValid()) {
            this.drawAll();
        }
    }
    public MapCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHolder();
    }
    /**
     * Draws one frame. If a composition exists or drawing is suspended, the frame replays it.
     * Otherwise each missing layer is built, the composition is recorded, and it is drawn with the
     * hover highlight on top. Exceptions are caught, so a failed frame shows nothing new. The
     * canvas is posted in finally only while the surface is valid.
     */
    public void drawAll() {
        Canvas canvas = null;
        try{
            // lockHardwareCanvas returns null when the surface is not ready. The detached Canvas
            // fallback lets layer building and composition still run, so caches are filled for
            // later frames.
            canvas = this.holder.lockHardwareCanvas();
            if(canvas == null){
                canvas = new Canvas();
            }
            // Reloaded on every frame so that a changed display setting is seen before the layers
            // are checked.
            loadStyleDic();
            // LIGHTEN keeps, for each channel, the lighter of the background colour and what the
            // buffer already holds.
            canvas.drawColor(getResources().getColor(R.color.BG,null), PorterDuff.Mode.LIGHTEN);
            canvas.save();
            //剪切边框
            canvas.clipRect(new Rect(0, 0, (int)this.surfaceWidth, (int)this.surfaceHeight));
            // Replaces the canvas transform with the view matrix. Every layer was recorded in map
            // units, so replaying it here places it at the current pan and zoom.
            canvas.setMatrix(this.matrix);
            // A suspended view with no composition yet draws only the background colour and the
            // hover picture.
            if (cachedPicture != null || this.suspended == true) {
                if(cachedPicture != null){
                    cachedPicture.draw(canvas);
                }
            }else{
                //是否使用模型作为地图
                if (this.option.isDrawModel != 0) {
                    if(!this.layerCache.containsKey("mapDrawImage")){
                        buildMapImageLayer();
                    }
                }
                //背景底图
                if (this.option.isDrawModel == 0) {
                    if(!this.layerCache.containsKey("backgroundLayer")){
                        buildBackgroundLayer();
                    }
                }
                // The layer order below is also the build order. Land must run before states and
                // rivers because it sets clipPath, which they clip to, so it is recorded once even
                // while land is hidden; the hidden layer's picture is dropped again just below.
                if (this.clipPath == null) {
                    this.buildLandLayer();
                }
                // isLayerEnabled also removes the cached picture of a disabled layer, so it drops
                // out of the composition built below.
                if (this.option.isDrawModel == 0 && isLayerEnabled(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN.ordinal()))) {
                    this.buildOceanLayer();
                }
                if (isLayerEnabled(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_LAND.ordinal()))) {
                    this.buildLandLayer();
                }
                if (isLayerEnabled(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_STATES.ordinal()))) {
                    this.buildStatesLayer();
                }
                if (this.option.isDrawModel == 0 && !this.layerCache.containsKey("frontgroundLayer")) {
                    this.buildFrontLayer();
                }
                if (isLayerEnabled(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_RIVER.ordinal()))) {
                    this.buildRiverLayer();
                }
                if (isLayerEnabled(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL_ROUTES.ordinal()))) {
                    this.buildCapitalRoutesLayer();
                }
                if (isLayerEnabled(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG_ROUTES.ordinal()))) {
                    this.buildBurgRoutesLayer();
                }
                if (isLayerEnabled(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN_ROUTES.ordinal()))) {
                    this.buildOceanRoutesLayer();
                }
                // City and icon layers run without a style check here; buildCityLayer checks its
                // three point types itself, and buildIconLayer checks each element's type.
                this.buildCityLayer();
                this.buildIconLayer();
                // The border is drawn straight onto this canvas before the composition, so it lies
                // under the layers. It is not part of cachedPicture, so frames that only replay
                // the composition do not show it.
                drawOutlineLayer(canvas);
                // renderFullPicture composes only the layers present in layerCache, so it must
                // come after all the build calls above.
                if(this.cachedPicture == null){
                    refreshCachedPicture();
                }
                cachedPicture.draw(canvas);
                if(this.hoverPicture != null){
                    this.hoverPicture.draw(canvas);
                }
                // Restore and return early, because the hover picture was already drawn in this
                // branch; the lines after the if/else would draw it a second time.
                canvas.restore();
                return;
            }
            if(this.hoverPicture != null){
                this.hoverPicture.draw(canvas);
            }
        }catch (Exception e){
            if(e.getMessage() != null){
                Log.e("hantu","drawMapAll() 绘图错误" + e.getMessage());
            }
        }finally {
            // unlockCanvasAndPost needs a valid surface; a canvas locked before the surface went
            // away is not posted.
            if (this.getHolder().getSurface().isValid() && canvas != null) {
                this.holder.unlockCanvasAndPost(canvas);
            }
        }
    }
    /**
     * 将图片保存到缓冲文件中（JPEG）
     *
     * @param bmp      Bitmap 位图对象
     * @param context  Context 上下文
     * @param filename String 文件名
     */
    public static String saveBitmapToTemp(Bitmap bmp, Context context, String filename) {

        // 保存路径
        File filePath = new File(context.getApplicationInfo().dataDir + "/temp/");

        // Writes the bitmap as a quality-100 JPEG into the app data "temp" folder, created with a
        // single mkdir, and returns the absolute path. Returns null when writing throws
        // IOException.
        if (!filePath.exists()) filePath.mkdir();

        File file = new File(filePath, filename);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    };


    /**
     * 创建地图预览缓存路径
     * @param context
     * @return
     */
    public static String getPreviewDir(Context context){
        // The returned path ends in a slash, so callers append a file name directly, as
        // savePreview does with "<uuid>.jpg".
        File filePath = new File(context.getApplicationInfo().dataDir + "/MapsPreview/");
        // 判断文件夹是否存在,如果不存在则创建文件夹
        if (!filePath.exists()) filePath.mkdir();
        return context.getApplicationInfo().dataDir + "/MapsPreview/";
    }
    /**
     * 获取预览尺寸
     * @param context
     * @return
     */
    public static float getPreviewSize(Context context){
        // Width in pixels of the surface buffer: 600 on phones and 1200 on tablets as judged by
        // TOOLS.isPad. updateViewSize derives the surface height and baseScale from it.
        if (!TOOLS.isPad(context)){
           return 600;
        }else {
            return 1200;
        }
    }
    /**
     * Writes "<uuid>.jpg" to the preview folder and returns the bitmap. Returns null with no map
     * record, or when the file exists and recreate is false. Culling is turned off and the
     * composition dropped; invalidateLayers then calls drawAll, which rebuilds the layers and
     * records a new cachedPicture covering the whole map.
     */
    public Bitmap savePreview(int quality,Boolean recreate) {
        if(this.bookMap == null){
            return null;
        }
        String fileName = this.bookMap.getUuid() + ".jpg";
        File file = new File(MapCanvasView.getPreviewDir(this.getContext()) + fileName);
        if (file.exists() && !recreate) {
            return null;
        }
        this.clipToViewport = false;
        this.cachedPicture = null;
        this.invalidateLayers();
        // cachedPicture is filled again only by the drawAll inside invalidateLayers. It stays null
        // when that frame failed or drawing is suspended, and a zero width means nothing was
        // recorded.
        if (cachedPicture != null && cachedPicture.getWidth() != 0) {
             // ARGB_4444 halves memory against ARGB_8888 at the cost of colour depth; the JPEG is
             // written at the caller's quality.
             Bitmap bitmap = TOOLS.pictureToBitmap(cachedPicture, Bitmap.Config.ARGB_4444);
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.clipToViewport = true;
            return bitmap;
        }else {
            Log.d("hantu","genPreviewImg 出错");
        }
        return null;
    }
    /**
     * Exports the whole map at a chosen scale; a negative scale means baseScale. All layers are
     * dropped and rebuilt without culling through invalidateLayers and drawAll, and then composed
     * at the given scale. Example: a 1280×800 map at scale 2 gives a 2560×1600 bitmap.
     */
    public Bitmap renderBitmap(float scale){
        if(scale<0){
            scale = this.baseScale;
        }
        this.clipToViewport = false;
        this.resetLayers();
        this.invalidateLayers();
        Picture picture = renderFullPicture(scale);
        Bitmap bitmap =  TOOLS.pictureToBitmap(picture, Bitmap.Config.ARGB_8888);
        this.clipToViewport = false;
        return bitmap;
    }
    /**
     * A new matrix scaled by baseScale, as updateViewSize does on the first sizing. Before layout
     * baseScale is 0, which gives a zero-scale matrix; the first updateViewSize then replaces it
     * through setScale because the previous scale is not positive.
     */
    public void resetState() {
        this.matrix = new Matrix();
        if (this.surfaceWidth != 1) {
            this.matrix.postScale(this.baseScale, this.baseScale);
        }
        this.elements = new ArrayList();
        this.clipToViewport = true;
        this.layerCache = new HashMap<>();
        this.sizeCache = new HashMap<>();
        this.elements = new ArrayList<>();
    }
    /**
     * Must run before drawing, because drawAll reads option, layerCache and sizeCache, which exist
     * only after resetState. It also empties elements, so callers fill the list afterwards.
     */
    public void setData(book_maps bookMap, MapOption option){
            this.bookMap = bookMap;
            this.option = option;
            this.resetState();
    }
    /**
     * Converts the path to a Region clipped to its bounds, truncated to whole units, and tests a
     * single integer point. Containment therefore works at whole-unit precision.
     */
    public boolean pathContains(Path path, int x, int y) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        Region region = new Region();
        region.setPath(
                path,
                new Region(
                        (int) bounds.left,
                        (int) bounds.top,
                        (int) bounds.right,
                        (int) bounds.bottom
                )
        );
        return region.contains(x, y);
    }
    /**
     * Divides baseScale back out of the current matrix (after resetting it when recreate is set),
     * then translates the graph to the centre of the surface. Example: surface width 600 and graph
     * width 1280 give an x shift of (600 - 1280) / 2 = -340. The 1/baseScale scale applies to the
     * whole current matrix, including any existing translation.
     */
    public void centerView(Boolean recreate){
        if(recreate){
            this.matrix = new Matrix();
            this.matrix.postScale(this.baseScale,this.baseScale);
        }
        this.matrix.postScale(1 / this.baseScale,1 / this.baseScale);
        this.matrix.postTranslate((this.surfaceWidth - this.option.graphWidth)/2, (this.surfaceHeight - this.option.graphHeight)/2);
    }
    /**
     * A scale of zero or less is treated as 1. The scale is divided by baseScale because getZoom
     * multiplies the matrix scale by baseScale; the translation is applied in surface pixels.
     */
    public void zoomTo(float scale, float translateX, float translateY) {
        if ((double)scale <= 0.0D) {
            scale = 1f;
        }
        this.matrix.postScale(scale / this.baseScale, scale / this.baseScale);
        this.matrix.postTranslate(translateX, translateY);
    }
    /**
     * Takes view pixels. Dividing by baseScale gives surface pixels, and the inverted matrix then
     * gives map units. Example: with baseScale 2 and an identity matrix, view (200,100) becomes
     * map (100,50). If the matrix cannot be inverted, invert leaves the new identity matrix in
     * place.
     */
    public CGPoint toMapPoint(CGPoint p) {
        Matrix inverse = new Matrix();
        this.matrix.invert(inverse);
        float[] point = {p.x / this.baseScale, p.y / this.baseScale};
        inverse.mapPoints(point);
        return new CGPoint(point[0],point[1]);
    }
    /**
     * The deltas are in view pixels and are turned into surface pixels, because the matrix
     * translation is stored in surface pixels.
     */
    public void panBy(float deltaX, float deltaY) {
        float[] values = new float[9];
        this.matrix.getValues(values);
        this.matrix.postTranslate(deltaX/this.baseScale, deltaY/this.baseScale);
    }
    /**
     * Refuses a step that would move past maxZoom while zooming in, or below minZoom while zooming
     * out, but allows steps back toward the range. Example: current 19 and scale 1.1 give 20.9,
     * which is rejected; scale 0.9 from the same state is applied. The pivot is converted from
     * view to surface pixels.
     */
    public void zoomBy(float scale, float translateX, float translateY) {
        float[] values = new float[9];
        this.matrix.getValues(values);
        float currentScale = values[0];
        float newScale = currentScale * scale;
        if ( (newScale > maxZoom && (double)scale >= 1) || (newScale < minZoom && (double)scale <= 1) ) {
            return;
        }
        this.matrix.postScale(scale, scale, translateX/this.baseScale, translateY/this.baseScale);
    }
    /**
     * Inverse of toMapPoint: map units through the matrix give surface pixels, and multiplying by
     * baseScale gives view pixels.
     */
    public CGPoint mapToScreen(CGPoint p) {
        float[] point = new float[]{p.x, p.y};
        this.matrix.mapPoints(point);
        return new CGPoint(point[0]*this.baseScale, point[1]*this.baseScale);
    }
    /**
     * Drops the land and state pictures so drawAll rebuilds them. Because clipPath is already set,
     * land is rebuilt only while its layer is enabled. The change becomes visible once
     * cachedPicture is also cleared, for example by invalidateLayers.
     */
    public void clearStateLayers() {
        this.layerCache.remove(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_LAND.ordinal()));
        this.layerCache.remove(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_STATES.ordinal()));
    }
    /**
     * View pixels per map unit: the matrix scale times baseScale. Example: baseScale 1.8 and
     * matrix scale 1 give 1.8. Stroke widths and radii are divided by this value to keep a
     * constant size on screen.
     */
    public float getZoom() {
        float[] values = new float[9];
        this.matrix.getValues(values);
        return values[0] * this.baseScale;
    }
    /**
     * Removes each point equal to the one before it, then drops the last point if it repeats the
     * first, so a closed ring is not closed twice. Example: (0,0),(1,1),(1,1),(0,0) becomes
     * (0,0),(1,1). Only one trailing copy is removed.
     */
    public List<List<Number>> dedupePoints(List<List<Number>> points){
        //相邻的所有重复坐标点
        List<List<Number>> newPoints = new ArrayList<>();
        for(int i = 0;i < points.size();i++){
            if(i == 0){
                newPoints.add(points.get(i));
            }else{
                if((points.get(i).get(0).doubleValue() != points.get(i-1).get(0).doubleValue()) || (points.get(i).get(1).doubleValue() != points.get(i-1).get(1).doubleValue())){
                    newPoints.add(points.get(i));
                }
            }
        }
        if(TOOLS.firstObject(newPoints).get(0).doubleValue() == TOOLS.lastObject(newPoints).get(0).doubleValue() && TOOLS.firstObject(newPoints).get(1).doubleValue() == TOOLS.lastObject(newPoints).get(1).doubleValue()){
            newPoints.remove(newPoints.size()-1);
        }
        return newPoints;
    }
    /**
     * Drops the composition and every layer whose drawing depends on the zoom or the viewport
     * (strokes, dashes, text size, culling), then redraws. Background, front, ocean, land and
     * outline pictures are kept. sizeCache is cleared because label sizes depend on zoom.
     */
    public void invalidateLayers() {
        this.cachedPicture = null;
        this.layerCache.remove("mapDrawImage");
        this.layerCache.remove("icon");
        this.layerCache.remove(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK.ordinal()));
        this.layerCache.remove(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_STATES.ordinal()));
        this.layerCache.remove(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG.ordinal()));
        this.sizeCache.clear();
        this.layerCache.remove(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_RIVER.ordinal()));
        this.layerCache.remove(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG_ROUTES.ordinal()));
        this.layerCache.remove(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL_ROUTES.ordinal()));
        this.layerCache.remove(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN_ROUTES.ordinal()));
        this.drawAll();
    }
    /**
     * Suspending redraws only what is already composed. Resuming rebuilds the zoom-dependent
     * layers for the current matrix.
     */
    public void setSuspended(Boolean suspended) {
        this.suspended = suspended;
        if (suspended) {
            this.drawAll();
        } else {
            this.invalidateLayers();
        }
    }
    /**
     * Keeps the first point and then each point farther than maxDistance from the last kept point.
     * Example: with maxDistance 1, (0,0),(0.5,0),(1.5,0) gives (0,0),(1.5,0). The list must not be
     * empty, and the final point may be dropped.
     */
    public List<List<Number>> thinPoints(List<List<Number>> points, double maxDistance) {
        List<List<Number>> thinnedPoints = new ArrayList<>();
        List<Number> prevPoint = points.get(0);
        thinnedPoints.add(prevPoint);

        for (int i = 1; i < points.size(); i++) {
            List<Number> currentPoint = points.get(i);
            double distance = Math.sqrt(Math.pow(prevPoint.get(0).doubleValue() - currentPoint.get(0).doubleValue(), 2) +
                    Math.pow(prevPoint.get(1).doubleValue() - currentPoint.get(1).doubleValue(), 2));
            if (distance > maxDistance) {
                thinnedPoints.add(currentPoint);
                prevPoint = currentPoint;
            }
        }

        return thinnedPoints;
    }
    /**
     * Catmull-Rom 插值，返回原始点加上插值点
     * @param points
     * @param segments
     * @return
     */
    private List<List<Number>> interpolateCurve(List<List<Number>> points,double segments){
        // Returns a copy of all input points followed by, for each segment, the Catmull-Rom
        // samples and the segment end. The points are not in path order; hitTest only tests each
        // of them against a box, so order does not matter there.
        List<List<Number>> newPoint = new ArrayList<>();
        int n = points.size();
        if(n == 0){
            return newPoint;
        }
        List<CGPoint> P = new ArrayList<>();
        for(int i = 0; i<points.size();i++){
            List<Number> p0 = points.get(i);
            P.add(new CGPoint(p0.get(0).floatValue(),p0.get(1).floatValue()));
        }
        // Repeating the first and last points gives every real segment four control points, and
        // the curve then passes through both ends. With n input points P has n+2 entries, and the
        // loop visits n-1 segments.
        P.add(0,P.get(0));
        P.add(TOOLS.lastObject(P));
        int tmpCnt;

        newPoint = TOOLS.mutableCopy(points);
        for(int i = 1;i< P.size() -2;i++){
            CGPoint P0 = P.get(i - 1);
            CGPoint P1 = P.get(i);
            CGPoint P2 = P.get(i + 1);
            CGPoint P3 = P.get(i + 2);
            tmpCnt = 1;
            // Samples t = k/segments for k = 1 up to below segments. Example: segments 3 gives t =
            // 1/3 and 2/3; a fractional value such as 2.5 gives t = 0.4 and 0.8; segments of 1 or
            // less adds only the segment ends.
            while ((double)tmpCnt < segments) {
                float t = tmpCnt * (1 / (float)segments);
                float t2 = t * t;
                float t3 = t2 * t;
                CGPoint_D newV = new CGPoint_D(0,0);
                // Uniform Catmull-Rom polynomial: at t = 0 it yields P1 and at t = 1 it yields P2,
                // so each sample lies between those two points.
                newV.x = 0.5D * (double)( 2*P1.x + ( -P0.x + P2.x) * t + (2*P0.x - 5*P1.x + 4*P2.x - P3.x) * t2 + (-P0.x + 3*P1.x - 3*P2.x + P3.x) * t3);
                newV.y = 0.5D * (double)( 2*P1.y + ( -P0.y + P2.y) * t + (2*P0.y - 5*P1.y + 4*P2.y - P3.y) * t2 + (-P0.y + 3*P1.y - 3*P2.y + P3.y) * t3);
                newPoint.add(Arrays.<Number>asList(newV.x, newV.y));
                tmpCnt++;
            }
            newPoint.add(Arrays.<Number>asList(P2.x, P2.y));
        }
        CGPoint lastPoint= P.get(P.size()-1);
        return newPoint;
    }
    /**
     * Traces the same Catmull-Rom curve as interpolateCurve but as a polyline Path in drawing
     * order. Callers pass the zoom as strength, so the number of samples grows with magnification.
     */
    private Path buildCurvePath(List<List<Number>> points,double strength, double segments){
        Path path = new Path();
        int n = points.size();
        if(n == 0){
            return path;
        }
        List<CGPoint> P = new ArrayList<>();
        for(int i = 0; i<points.size();i++){
            List<Number> p0 = points.get(i);
            P.add(new CGPoint(p0.get(0).floatValue(),p0.get(1).floatValue()));
        }
        P.add(0,P.get(0));
        P.add(TOOLS.lastObject(P));
        // Halving makes the loop below take strength/2 subdivisions. Example: strength 4 gives one
        // interior sample at t = 0.5; strength 5 gives t = 0.4 and 0.8.
        strength = strength/2;
        int tmpCnt;
        // Starts at the repeated first point, which equals the first input point.
        path.moveTo(P.get(0).x,P.get(0).y);
        for(int i = 1;i< P.size() -2;i++){
            CGPoint P0 = P.get(i - 1);
            CGPoint P1 = P.get(i);
            CGPoint P2 = P.get(i + 1);
            CGPoint P3 = P.get(i + 2);
            tmpCnt = 1;
            while ((double)tmpCnt < strength) {
                float t = tmpCnt * (1 / (float)strength);
                float t2 = t * t;
                float t3 = t2 * t;
                CGPoint_D newV = new CGPoint_D(0,0);
                newV.x = 0.5D * (2*P1.x + ( -P0.x + P2.x) * t + (2*P0.x - 5*P1.x + 4*P2.x - P3.x) * t2 + (-P0.x + 3*P1.x - 3*P2.x + P3.x) * t3);
                newV.y = 0.5D * (2*P1.y + ( -P0.y + P2.y) * t + (2*P0.y - 5*P1.y + 4*P2.y - P3.y) * t2 + (-P0.y + 3*P1.y - 3*P2.y + P3.y) * t3);
                path.lineTo((float)newV.x,(float)newV.y);
                tmpCnt++;
            }
            path.lineTo(P2.x,P2.y);
        }
        CGPoint lastPoint= P.get(P.size()-1);
        // The last entry of P repeats the final input point, so this closing line has zero length
        // and the path ends on the last point.
        path.lineTo(lastPoint.x,lastPoint.y);
        return path;
    }

    /**
     * Builds a closed, smoothed outline for a state. Each vertex becomes the control point of a
     * quadratic that ends at the midpoint to the next vertex. A vertex on or beyond the graph
     * edge, or one where the border tree's nearest query with limit 1 returns a point, becomes a
     * sharp corner drawn with lineTo, so shared borders and map edges stay exact. At least two
     * points are needed, because index 1 is read at i == 0.
     */
    private Path buildStatePath (List points,QuadTree quadTree) {
        // 类型转换，原地修改会影响后面的循环
        List<List<Number>> stops = TOOLS.mutableCopy(points);
       Path path = new Path();
        // The start and end midpoint is taken before any clamping, from the original first and
        // last coordinates, so the ring closes where the first quadratic began.
        List firstLast = midPoint(TOOLS.firstObject(stops), TOOLS.lastObject(stops));
        for (int i = 0; i < stops.size(); i++) {
            List pi = stops.get(i);
            if (i == 0) {
                List mid = midPoint(pi, stops.get(i + 1));
                // clampPoint moves an out-of-range point onto the edge. Its <= and >= tests still
                // count a point lying exactly on the edge as clamped, so such a point is drawn
                // with straight lines.
                if (clampPoint(pi)) {
                    // 裁剪至边界
                    path.moveTo(((Number) pi.get(0)).floatValue(), ((Number) pi.get(1)).floatValue());
                    path.lineTo(((Number) mid.get(0)).floatValue(), ((Number) mid.get(1)).floatValue());
                }
                else {
                    // 不裁剪
                    path.moveTo(((Number) firstLast.get(0)).floatValue(), ((Number) firstLast.get(1)).floatValue());
                    path.quadTo(((Number) pi.get(0)).floatValue(), ((Number) pi.get(1)).floatValue(), ((Number) mid.get(0)).floatValue(), ((Number) mid.get(1)).floatValue());
                }
            }
            else {
                // A point is smoothed only when it is inside the graph and not a border point;
                // otherwise the outline runs straight through it.
                if (!clampPoint(pi) && quadTree.findNearest(((Number) pi.get(0)).floatValue(), ((Number) pi.get(1)).floatValue(), 1) == null) {
                    // 不裁剪且不在边界
                    if (i + 1 < stops.size()) {
                        List mid = midPoint(pi, stops.get(i + 1));
                        path.quadTo(((Number) pi.get(0)).floatValue(), ((Number) pi.get(1)).floatValue(), ((Number) mid.get(0)).floatValue(), ((Number) mid.get(1)).floatValue());
                    }
                    else {
                        // 最后一个点，连到首尾中点
                                path.quadTo(((Number) pi.get(0)).floatValue(), ((Number) pi.get(1)).floatValue(), ((Number) firstLast.get(0)).floatValue(), ((Number) firstLast.get(1)).floatValue());
                    }
                }
                else {
                    // 被裁剪或在边界，连到当前点
                            path.lineTo(((Number) pi.get(0)).floatValue(), ((Number) pi.get(1)).floatValue());
                    if (i + 1 < stops.size()) {
                        List mid = midPoint(pi, stops.get(i + 1));
                                path.lineTo(((Number) mid.get(0)).floatValue(), ((Number) mid.get(1)).floatValue());
                    }
                }
            }
        }
        // The final midpoint segment ends where moveTo started, so close joins two equal points.
        path.close();
        return path;
    }
    /**
     * Maps the point to view pixels and tests it against the view's own size. Coordinates are
     * truncated to int, and Rect.contains excludes the right and bottom edges.
     */
    private Boolean isPointInView(CGPoint point){
        CGPoint pS = this.mapToScreen(point);
        int w = this.getWidth();
        int h = this.getHeight();
        Rect r = new Rect(0,0,w,h);
        return r.contains((int) pS.x,(int) pS.y);
    }
    /**
     * Returns one colour per state, in input order. States are grouped by the trimmed part of the
     * title before the first "-", and each new group takes the next entry of state_bg_color,
     * wrapping with modulo. Example: "North-A", "North-B", "South" get colours 0, 0 and 1.
     */
    private List<String> assignStateColors(List<MapElement> statesArray){
        List<String> colors = new ArrayList<>();
        Map<String,String> stateColorMap = new HashMap<>();
        String[] ColorTable = (String[])this.option.displayStyleDataDic().get("state_bg_color");
        int currentColorId = 0;
        for (MapElement statePath : statesArray) {
            //按名称中'-'前的第一项统一颜色
            String[] nameParts = statePath.title.split("-");
            String group = nameParts[0].trim();
            if (stateColorMap.containsKey(group)) {
                colors.add(stateColorMap.get(group));
            }else {
                String stateColor = ColorTable[currentColorId % ColorTable.length];
                stateColorMap.put(group, stateColor);
                colors.add(stateColor);
                currentColorId++;
            }
        }
        return colors;
    }
    /**
     * The callback makes surfaceChanged size the surface and draw. The view is made focusable in
     * touch mode and keeps the screen on while it is shown.
     */
    private void initHolder(){
        holder = this.getHolder();
        holder.addCallback(this);
        setFocusable(true);//设置可触控
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
    }
    /**
     * Returns true when the point lies on or outside the graph rectangle, and writes clamped
     * values as doubles back into the list, so the list must accept set. Example on a 1280×800
     * graph: (-5,400) becomes (0.0,400) and returns true; (0,400) is unchanged but still returns
     * true.
     */
    private Boolean clampPoint(List<Number> s){
        boolean clamped = false;
        if ((s.get(0).doubleValue()) <= 0.0D || (s.get(0).doubleValue()) >= this.option.graphWidth || (s.get(1).doubleValue()) <= 0.0D|| (s.get(1).doubleValue()) >= this.option.graphHeight) {
            clamped = true;
            if ((s.get(0).floatValue()) > (float)this.option.graphWidth) {
                s.set(0,(double)this.option.graphWidth);
            } else if ((s.get(0).floatValue()) < 0.0F) {
                s.set(0,0.0D);
            }
            if ((s.get(1).floatValue()) > (float)this.option.graphHeight) {
                s.set(1,(double)this.option.graphHeight);
            } else if ((s.get(1).floatValue()) < 0.0F) {
                s.set(1,0.0D);
            }
        }
        return clamped;
    }
    /**
     * Besides answering, this has a side effect: a disabled layer's cached picture is removed, so
     * the next composition leaves it out. Callers pass the element type's ordinal as a string.
     */
    private boolean isLayerEnabled(String layer){
        if (this.styleDic.containsKey(layer)) {
            return true;
        } else {
            this.layerCache.remove(layer);
            return false;
        }
    }
    /**
     * The dictionary is stored per map under the uuid-based key, with an empty map as the default
     * value. The built-in key map from MapGeometryUtils is used only when styleDic is still null,
     * for example when there is no map record yet.
     */
    private void loadStyleDic(){
        if (this.bookMap != null) {
            this.styleDicKey = this.bookMap.getUuid()+"_"+this.getContext().getString(R.string.HT_APPSetting_map_display_dic);
            this.styleDic = (Map) DataSyncManager.getInstance().getSpValue(this.styleDicKey,new HashMap<String, String>());
        }
        if(this.styleDic == null){
            this.styleDic = MapGeometryUtils.getElementKeyMap();
        }
    }

    /**
     * Recomputes the surface size and baseScale from the view size. When any of them changed, the
     * matrix is rebased, the composition and caches are cleared, the buffer size is fixed, and
     * true is returned. A laid-out view's own size overrides the arguments, and a zero or negative
     * size returns false.
     */
    private boolean updateViewSize(int w, int h) {

        if (this.getWidth() > 0) {
            w = this.getWidth();
        }
        if (this.getHeight() > 0) {
            h = this.getHeight();
        }
        if (w <= 0 || h <= 0) {
            return false;
        } else {
            // Example: a 1080×1920 view on a phone gives surface width 600, height (int)(600 /
            // 0.5625) = 1066 and baseScale 1080 / 600 = 1.8.
            int surfaceWidth = (int)MapCanvasView.getPreviewSize(this.getContext());
            int surfaceHeight = (int)((float)surfaceWidth / (((float)w / (float)h)));
            float surface_zoom = (float)w / (float)surfaceWidth;
            boolean sizeUpdated = w != this.lastWidth || h != this.lastHeight;
            boolean surfaceSizeUpdated = this.surfaceWidth != surfaceWidth || this.surfaceHeight != surfaceHeight;
            // A tolerance is used because baseScale comes from float division, and tiny
            // differences should not trigger a rebase and a full rebuild.
            boolean zoomCalUpdated = Math.abs(this.baseScale - surface_zoom) > 0.0001F;
            if (sizeUpdated || surfaceSizeUpdated || zoomCalUpdated) {
                float prevScale = this.baseScale;
                this.surfaceWidth = surfaceWidth;
                this.surfaceHeight = surfaceHeight;
                this.baseScale = surface_zoom;
                this.lastWidth = w;
                this.lastHeight = h;
                if (this.matrix == null) {
                    this.matrix = new Matrix();
                }
                // First sizing: the map starts at one map unit per view pixel, since getZoom =
                // 1/baseScale × baseScale × ... resolves to matrix scale baseScale times nothing
                // else, i.e. setScale(baseScale) here.
                if ((double)prevScale <= 0.0D) {
                    this.matrix.setScale(this.baseScale, this.baseScale);
                } else if (zoomCalUpdated) {
                    // Multiplies all six affine entries by old/new scale, so that matrix ×
                    // baseScale, the view mapping, is unchanged and the map stays where it was on
                    // screen. Example: old 1.8 and new 2.0 give a factor of 0.9.
                    float transform = prevScale / this.baseScale;
                    float[] values = new float[9];
                    this.matrix.getValues(values);
                    values[0] = values[0] * transform;
                    values[4] = values[4] * transform;
                    values[1] = values[1] * transform;
                    values[3] = values[3] * transform;
                    values[2] = values[2] * transform;
                    values[5] = values[5] * transform;
                    this.matrix.setValues(values);
                }
                this.cachedPicture = null;
                if (this.layerCache != null) {
                    this.layerCache.clear();
                }
                if (this.sizeCache != null) {
                    this.sizeCache.clear();
                }
                // Fixes the buffer to the preview size; the system scales it to the view, which is
                // what baseScale describes.
                this.getHolder().setFixedSize(this.surfaceWidth, this.surfaceHeight);
                return true;
            }
            return false;
        }
    }
    /**
     * Returns a uniform scale that maps the longer side of the bitmap to about minWidth. Example:
     * 3000×2000 gives imgHeight (int)(1280×2000/3000) = 853 and zoom 853/2000 = 0.4265. The
     * portrait branch uses integer division, so the result is truncated before it is scaled.
     */
    private Matrix computeBitmapMatrix(Bitmap bitmap) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        bw = bitmap.getWidth();
        bh = bitmap.getHeight();
        int imgHeight;
        float imgZoom;
        if (bw > bh) {
            imgHeight = (int)((float)(minWidth * bh) / (float)bw);
            imgZoom = (float)imgHeight / (float)bh;
        } else {
            imgHeight = (int)((double)(minWidth * bw / bh));
            imgZoom = (float)imgHeight / (float)bw;
        }
        Matrix matrixForImg = new Matrix();
        matrixForImg.setScale(imgZoom, imgZoom);
        return matrixForImg;
    }
    public Bitmap getMapDrawImage(){
        return this.mapBitmap;
    }
    /**
     * JPEG-encodes the current image and returns it as Base64 through TOOLS.
     */
    public String getMapImageString(){
        return TOOLS.bitmapToBase64(this.mapBitmap, Bitmap.CompressFormat.JPEG, 0.7f);
    }
    /**
     * Replaces the map image and sets graphWidth and graphHeight to its scaled size, so the map
     * coordinate space matches the image. Example: 3000×2000 gives 1279×853. A non-null bitmap is
     * expected, because computeBitmapMatrix reads its size.
     */
    public void setMapDrawImage(Bitmap bitmap ){
        if(this.layerCache.containsKey("mapDrawImage")){
            this.layerCache.remove("mapDrawImage");
        }
        this.mapBitmap = bitmap;
        Matrix matrixForImg = this.computeBitmapMatrix(bitmap);
        float[] values = new float[9];
        matrixForImg.getValues(values);
        float scale = values[0];
        this.option.graphWidth =  (long)(scale * this.mapBitmap.getWidth());
        this.option.graphHeight = (long)(scale * this.mapBitmap.getHeight());
    }
    /**
     * Decodes Base64 into a bitmap and passes it on. A decode failure is only printed, and the
     * bitmap passed on is then null.
     */
    public void setMapImageString(String string){
        Bitmap bitmap = null;
        try {
            byte [] encodeByte= Base64.decode(string,Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.setMapDrawImage(bitmap);
    }
    public void setNewBookMap(book_maps map){
        this.bookMap = map;
    }
    //绘图层分布
    private void buildMapImageLayer() {
        // Without an image nothing is cached, so this runs again on every drawAll. The image is
        // recorded scaled into the graph rectangle, so it fills the map coordinate space.
        if (this.mapBitmap == null) {
            return;
        }
        Picture picture = new Picture();
        Canvas c = picture.beginRecording((int)(this.option.graphWidth), (int)(this.option.graphHeight));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Matrix matrixForImg = this.computeBitmapMatrix(mapBitmap);
        c.setMatrix(matrixForImg);
        c.drawBitmap(this.mapBitmap, 0, 0, paint);
        picture.endRecording();
        layerCache.put("mapDrawImage", picture);
    }
    /**
     * Fills the graph with backgroundColor. For the default, ancient and night styles it then
     * tiles a faint texture over it. Other styles record only the colour.
     */
    private void buildBackgroundLayer() {
        if (!this.layerCache.containsKey("backgroundLayer")) {
            Picture picture = new Picture();
            Canvas c = picture.beginRecording((int)(this.option.graphWidth), (int)(this.option.graphHeight));
            //背景
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setFilterBitmap(true);
            int color;
            color = Color.parseColor((String) this.option.displayStyleDataDic().get("backgroundColor"));
            paint.setColor(color);
            c.drawRect(new Rect(0, 0, (int)(this.option.graphWidth), (int)(this.option.graphHeight)), paint);

            //沙素材图片的创建
            if (this.option.displayStyle.equals("default") || this.option.displayStyle.equals("ancient") || this.option.displayStyle.equals("night")) {
                Bitmap bitmapBG = null;
                //默认15
                float sand_grid_w = TOOLS.dip2px(getContext(), 15);
                float sand_grid_h = TOOLS.dip2px(getContext(), 15);
                if (this.option.displayStyle.equals("ancient")) {
                    bitmapBG = BitmapFactory.decodeResource(this.getResources(),R.drawable.bg_sea_2);
                    // Alpha 255 × 0.03 = 7 for ancient and (int)(255 × 0.04) = 10 for the others.
                    // It is set after the colour fill, so only the texture tiles use it.
                    paint.setAlpha((int)(255*(float)0.03));
                } else if (this.option.displayStyle.equals("night")) {
                    sand_grid_w = TOOLS.dip2px(getContext(), 35);
                    sand_grid_h = (float)TOOLS.dip2px(getContext(), 17.22F);
                    bitmapBG = BitmapFactory.decodeResource(this.getResources(),R.drawable.bg_sea_3);
                    paint.setAlpha((int)(255*(float)0.04));
                } else {
                    bitmapBG = BitmapFactory.decodeResource(this.getResources(),R.drawable.bg_sea_1);
                    paint.setAlpha((int)(255*(float)0.04));
                }
                float w_pos, h_pos;
                int j, i;
                i = 0;
                j = 0;
                // 逐行平铺，超出右边界后换行
                do {
                    // Tiles from left to right. A row wraps only after a tile whose left edge
                    // already lies past graphWidth, so each row runs one tile beyond the edge.
                    // Example: width 100 and tile 40 place tiles at 0, 40, 80 and 120. The loop
                    // ends after a tile whose top lies below graphHeight.
                    w_pos = i * sand_grid_w;
                    h_pos = j * sand_grid_h;
                    c.drawBitmap(bitmapBG, null, new RectF(w_pos, h_pos, w_pos + sand_grid_w, h_pos + sand_grid_h), paint);
                    i++;
                    if (w_pos > this.option.graphWidth) {
                        j++;
                        i = 0;
                    }
                } while (h_pos <= this.option.graphHeight);
            } else {
                this.layerCache.remove("backgroundLayer");
            }
            picture.endRecording();
            this.layerCache.put("backgroundLayer", picture);
        }
    }
    private void buildFrontLayer() {
        if(this.layerCache.containsKey("frontgroundLayer")){
            return;
        }
        Picture picture = new Picture();
        Canvas c = picture.beginRecording((int) this.option.graphWidth, (int) this.option.graphHeight);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(25);
        // Only the default style overlays bg_ypj stretched over the whole graph at alpha 25 of
        // 255; other styles store an empty picture, which still marks the layer as built.
        if (this.option.displayStyle.equals("default")) {
            Bitmap bitmapYpj = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg_ypj);
            c.drawBitmap(bitmapYpj, null ,new Rect(0, 0, (int)(this.option.graphWidth), (int)(this.option.graphHeight)),paint );
        } else {
            this.layerCache.remove("frontgroundLayer");
        }
        picture.endRecording();
        this.layerCache.put("frontgroundLayer", picture);
    };
    /**
     * Builds the filled river shapes, clipped to land. clipPath must already be set, which drawAll
     * ensures by building land first. When there are no rivers nothing is cached, so the search
     * repeats on each drawAll.
     */
    private void buildRiverLayer(){
        String key = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_RIVER.ordinal());
        if(layerCache.containsKey(key)){
            return;
        } else {
            Picture picture = new Picture();
            Canvas c = picture.beginRecording((int) this.option.graphWidth, (int) this.option.graphHeight);
            //过滤有效要素
            List<MapElement> routesArray = new ArrayList<>();
            for (MapElement e : this.elements) {
                if (e.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_RIVER && !e.isDeleted()) {
                    routesArray.add(e);
                }
            }
            if(routesArray.size() == 0){
                return;
            }
            Path riverPath = new Path();
            for (MapElement route : routesArray) {
                Boolean findInView = false;
                // A river is drawn if at least one of its points is in view; a river crossing the
                // view with all its points outside is skipped.
                if (this.clipToViewport) {
                    for (List<Number> p0 : route.points) {
                        if (this.isPointInView(new CGPoint(p0.get(0).floatValue(),p0.get(1).floatValue()))) {
                            findInView = true;
                            break;
                        }
                    }
                    if(!findInView){
                        continue;
                    }
                }
                // The zoom is passed as strength, so the curve is sampled more finely when zoomed
                // in. That is one reason invalidateLayers drops this layer.
                Path item = buildCurvePath(route.points,this.getZoom(),3);
                // Closing turns each curve into an area, which the FILL paint below draws as the
                // river's body.
                item.close();
                riverPath.addPath( item);
            }

            String fillColor = (String)this.option.displayStyleDataDic().get("river");
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor(fillColor));
            paint.setAntiAlias(true);
            // Keeps rivers inside the land outline recorded by buildLandLayer.
            c.clipPath(this.clipPath);
            c.drawPath(riverPath, paint);
            picture.endRecording();
            layerCache.put(key, picture);
        }
    }
    /**
     * Turns a length and an angle in degrees into x and y components; used for the star vertices.
     */
    private double projectX(double magnitude, double angle) {
        return magnitude * Math.cos(angle * Math.PI / 180);
    }
    private double projectY(double magnitude, double angle) {
        return magnitude * Math.sin(angle * Math.PI / 180);
    }
    /**
     * Path through (x, y-half), (x+half, y-half), (x, y+half) and (x-half, y-half), closed back to
     * the start; used for mark elements.
     */
    private Path buildDiamondPath(float x,float y,float half){
        Path diamondPath = new Path();
        diamondPath.moveTo(x, y - half);
        diamondPath.lineTo(x + half, y - half);
        diamondPath.lineTo(x, y + half);
        diamondPath.lineTo(x - half, y - half);
        diamondPath.close();
        return diamondPath;
    }
    /**
     * Five vertices at radius half around (rect.left, rect.top), at angles of 18°, 54° and 36°,
     * joined in the order 0, 2, 4, 1, 3 so that the lines cross into a pentagram. Because the
     * centre is the rect's top-left corner, callers place the star on a point by passing that
     * point as left and top.
     */
    private Path buildStarPath(RectF rect,int fillColor){
        float half = rect.width() / 2;
        Path starPath = new Path();
        CGPoint_D p0 = new CGPoint_D(0 + rect.left, (-half) + rect.top);
        CGPoint_D p1 = new CGPoint_D(projectX(half, 18) + rect.left, -projectY(half, 18) + rect.top);
        CGPoint_D p2 = new CGPoint_D(projectX(half, 54) + rect.left, projectY(half, 54) + rect.top);
        CGPoint_D p3 = new CGPoint_D(-projectY(half, 36) + rect.left, projectX(half, 36) + rect.top);
        CGPoint_D p4 = new CGPoint_D(-projectX(half, 18) + rect.left, -projectY(half, 18) + rect.top);
        starPath.moveTo((float) p0.x, (float) p0.y);
        starPath.lineTo((float) p2.x, (float) p2.y);
        starPath.lineTo((float) p4.x, (float) p4.y);
        starPath.lineTo((float) p1.x, (float) p1.y);
        starPath.lineTo((float) p3.x, (float) p3.y);
        starPath.close();
        return  starPath;
    }
    /**
     * Open polyline through the points in order; an empty list gives an empty path.
     */
    private Path buildPolylinePath(List points){
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            List point = (List) points.get(i);
            if (i == 0) {
                path.moveTo(((Number) point.get(0)).floatValue(), ((Number) point.get(1)).floatValue());
            } else {
                path.lineTo(((Number) point.get(0)).floatValue(), ((Number) point.get(1)).floatValue());
            }
        }
        return path;
    }
    /**
     * Draws capitals as stars, towns as circles and marks as diamonds, each with a label below. It
     * does nothing below zoom 1, and nothing is cached in that case, so it runs again after
     * zooming in. Each of the three types is included only when its layer is enabled.
     */
    private void buildCityLayer(){
        String key = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG.ordinal());
        if(layerCache.containsKey(key)){
            return;
        }else {
            Picture picture = new Picture();
            Canvas c = picture.beginRecording((int) this.option.graphWidth, (int) this.option.graphHeight);
            // Returning here leaves no cache entry, so the layer disappears from the composition
            // at low zoom.
            if(this.getZoom() < 1){
                return;
            }
            Boolean s_drawCapital = false;
            Boolean s_drawCity = false;
            Boolean s_drawArturPist = false;
            s_drawCapital = isLayerEnabled(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL.ordinal()));
            s_drawCity = isLayerEnabled(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG.ordinal()));
            s_drawArturPist = isLayerEnabled(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK.ordinal()));
            List<MapElement> cityArray = new ArrayList<>();
            for (MapElement e : elements) {
                if (e.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG && s_drawCity && !e.isDeleted()) {
                    cityArray.add(e);
                } else {
                    if (e.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL && s_drawCapital && !e.isDeleted()) {
                        cityArray.add(e);
                    } else {
                        if (e.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK && s_drawArturPist && !e.isDeleted()) {
                            cityArray.add(e);
                        }
                    }
                }
            }
            if(cityArray.size() == 0){
                return;
            }
            // When culling is on, only elements whose centre is in view are kept; otherwise all
            // collected elements are kept.
            List<MapElement> filterData = new ArrayList<>();
            for(MapElement map:cityArray){
                if (s_drawCapital || map.getElementType() != MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL){
                    //有效坐标才展示
                    if (this.isPointInView(map.centerPoint())) {
                        filterData.add(map);
                    }else {
                        if(!this.clipToViewport){
                            filterData.add(map);
                        }
                    }
                }
            }

            String capitalFillColor = (String)this.option.displayStyleDataDic().get("main_road");
            Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setColor(Color.BLACK);
            dotPaint.setAlpha(137);

            //描边
            Paint dotOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotOutlinePaint.setStyle(Paint.Style.STROKE);
            dotOutlinePaint.setColor(Color.BLACK);
            // 2/zoom map units keeps the outline about 2 view pixels wide at any zoom.
            dotOutlinePaint.setStrokeWidth(2/this.getZoom());
            dotOutlinePaint.setAlpha(137);
            dotOutlinePaint.setStrokeCap(Paint.Cap.ROUND); // 设置线条两端的模式为圆形

            Paint dotPaintWhiteFill = new Paint();
            dotPaintWhiteFill.setStyle(Paint.Style.FILL);
            dotPaintWhiteFill.setColor(Color.RED);
            dotPaintWhiteFill.setAlpha(204);

            // The dot radius is 0.8dp divided by baseScale, so it is fixed in map units and its
            // size on screen grows with zoom.
            float dotRaidus = TOOLS.dip2px(getContext(),0.8f);
            dotRaidus = dotRaidus / this.baseScale;
            for(MapElement map:filterData){
                int ColorType = 0;
                if(map.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL){
                    ColorType = Color.parseColor(capitalFillColor);
                }
                CGPoint point = map.centerPoint();
                float x = point.x;
                float y = point.y;
                //首都五角星
                if (map.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL) {
                    // The star spans 6 radii, so it reaches 3 radii from the point.
                    float diameter = 6 * dotRaidus;
                    RectF rect = new RectF(x, y,x + diameter, y + diameter);
                    Path starPath = buildStarPath(rect,ColorType);
                    c.drawPath(starPath,dotOutlinePaint);
                    //样式同步
                    if(map.isBindBasicModel()){
                        // Bound capitals are filled red; others use the style's main_road colour.
                        dotPaintWhiteFill.setColor(Color.RED);
                        c.drawPath(starPath, dotPaintWhiteFill);
                    }else {
                        dotPaintWhiteFill.setColor(ColorType);
                        c.drawPath(starPath, dotPaintWhiteFill);
                    }
                } else {
                    //其他城市
                    if (map.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG) {
                        dotPaintWhiteFill.setColor(Color.RED);
                        if (map.isBindBasicModel()) {
                            c.drawCircle(x, y, dotRaidus, dotPaintWhiteFill);
                        }
                        c.drawCircle(x, y, dotRaidus, dotOutlinePaint);
                    } else {
                        // 位置标注
                        if (map.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK) {
                            Path mark_path =  buildDiamondPath(x,y,dotRaidus);
                            //样式同步
                            if(map.isBindBasicModel()){
                                c.drawPath(mark_path, dotPaintWhiteFill);
                            }
                            c.drawPath(mark_path, dotOutlinePaint);
                        }
                    }
                }
                //城市名字
                //根据比例尺计算字号
                float textSize = 1;
                // getZoom / baseScale is the matrix's own scale. Above 4 the label target grows by
                // 3.5 per character past the third. Example: a five-character title adds 7 to
                // 30dp/zoom.
                if (this.getZoom()/this.baseScale > 4) {
                    float result = TOOLS.dip2px(getContext(),30)/this.getZoom();
                    float offset = 3.5f;
                    if(map.title.length() > 3){
                        textSize = result + offset * (map.title.length()  -3);
                    }else {
                        textSize = result;
                    }
                    // The computed value is the maximum text width for fitTextSize, not a font
                    // size. The result is cached by title length, so the first title of a given
                    // length fixes the size for all titles of that length until sizeCache is
                    // cleared.
                    textSize = this.fitTextSize(map.title, textSize);
                }else {
                    textSize = this.fitTextSize(map.title, 1);
                }
                // The font size never drops below 3.
                dotPaint.setTextSize(Math.max(textSize, 3));
                // Placed with y + dotRadius as the top of the text, so the label hangs just under
                // the dot.
                drawCenteredText(c,x,y+dotRaidus,map.title,dotPaint);
            }
            picture.endRecording();
            layerCache.put(key, picture);
        }
    }
    /**
     * Draws the capital routes as dashed curves with the main_road colour. Dash lengths are
     * divided by zoom so they keep a constant size on screen.
     */
    private void buildCapitalRoutesLayer(){
        String key = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL_ROUTES.ordinal());
        if(layerCache.containsKey(key)){
            return;
        }else {
            Picture picture = new Picture();
            Canvas c = picture.beginRecording((int)(this.option.graphWidth), (int)(this.option.graphHeight));
            List<MapElement> cityArray = new ArrayList<>();
            for (MapElement e : this.elements) {
                if(e.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL_ROUTES && !e.isDeleted() ){
                    cityArray.add(e);
                }
            }
            if(cityArray.size() == 0){
                return;
            }
            //麻点
            float r = TOOLS.dip2px(getContext(), 3.2f);
            // Example: at density 2, 3.2dp is 6.4 pixels; at zoom 2 that gives r = 3.2 map units
            // and dashes of 4.8 on and 3.2 off, with a phase of 1.
            r = r/this.getZoom();
            //间距倍数，缩放后等效
            float mode = 1.5f;
            float intervals[] = {r*mode,r,r*mode,r};
            DashPathEffect effect = new DashPathEffect(intervals,1);
            String strokeColor =  (String)this.option.displayStyleDataDic().get("main_road");

            Paint cityPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            cityPainter.setStyle(Paint.Style.STROKE);
            cityPainter.setColor(Color.parseColor(strokeColor));
            cityPainter.setAlpha(221);
            for(MapElement route:cityArray){
                Boolean findActiveInView = false;
                if (this.clipToViewport) {
                    for (List<Number> p0 : route.points) {
                        if (this.isPointInView(new CGPoint(p0.get(0).floatValue(),p0.get(1).floatValue()))) {
                            findActiveInView = true;
                            break;
                        }
                    }
                    if(!findActiveInView){
                        continue;
                    }
                }
                Path cityRoutePath = buildCurvePath(route.points,this.getZoom(),10);
                // Above matrix scale 1 the width is 2.5dp/zoom with a floor of 1 map unit;
                // otherwise it is a fixed 0.8dp in map units.
                if(this.getZoom()/this.baseScale > 1){
                    //曲线变粗
                    cityPainter.setStrokeWidth(Math.max(TOOLS.dip2px(getContext(),2.5f)/this.getZoom(),1));
                    cityPainter.setPathEffect(effect);
                }else {
                    cityPainter.setStrokeWidth(TOOLS.dip2px(getContext(),0.8f));
                    cityPainter.setPathEffect(effect);
                }
                c.drawPath(cityRoutePath, cityPainter);
            }
            picture.endRecording();
            layerCache.put(key, picture);
        }
    }
    /**
     * Draws the sea routes as faint dashed curves in the sea_road colour at alpha 96 of 255.
     * Culling, dash spacing and the no-route early return work as in the other route layers.
     */
    private void buildOceanRoutesLayer(){
        String key = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN_ROUTES.ordinal());
        if(layerCache.containsKey(key)){
            return;
        }else {
            Picture picture = new Picture();
            Canvas c = picture.beginRecording((int)(this.option.graphWidth), (int)(this.option.graphHeight));
            List<MapElement> cityArray = new ArrayList<>();
            for (MapElement e : this.elements) {
                if(e.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN_ROUTES && !e.isDeleted() ){
                    cityArray.add(e);
                }
            }
            if(cityArray.size() == 0){
                return;
            }
            float r = TOOLS.dip2px(getContext(), 3.5f);
            r = r/this.getZoom();
            //间距倍数
            float mode = 1.5f;
            float intervals[] = {r*mode,r,r*mode,r};
            DashPathEffect effect = new DashPathEffect(intervals,1);
            String strokeColor =  (String)this.option.displayStyleDataDic().get("sea_road");

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor(strokeColor));
            paint.setAlpha(96);
            for(MapElement route:cityArray){
                Boolean findActiveInView = false;
                if (this.clipToViewport) {
                    for (List<Number> p0 : route.points) {
                        if (this.isPointInView(new CGPoint(p0.get(0).floatValue(),p0.get(1).floatValue()))) {
                            findActiveInView = true;
                            break;
                        }
                    }
                    if(!findActiveInView){
                        continue;
                    }
                }
                // A fixed strength of 5 gives 2.5 subdivisions, so every segment gets samples at t
                // = 0.4 and 0.8 whatever the zoom.
                Path path = this.buildCurvePath(route.points,5D,10);
                // Above zoom 2 the width follows 1dp/zoom with a floor of 0.8; below that it is
                // 1dp/baseScale map units.
                if(this.getZoom() > 2.0f){
                    paint.setStrokeWidth(Math.max(TOOLS.dip2px(getContext(),1)/this.getZoom(),0.8f));
                    //路径效果
                    paint.setPathEffect(effect);
                }else {
                    paint.setStrokeWidth(TOOLS.dip2px(getContext(),1)/this.baseScale);
                    //路径效果
                    paint.setPathEffect(effect);
                }
                c.drawPath(path, paint);
            }
            picture.endRecording();
            layerCache.put(key, picture);
        }
    }
    /**
     * Draws the town routes as dashed curves in the burg_road colour. Each route is first thinned,
     * and only routes with at least two remaining points are drawn.
     */
    private void buildBurgRoutesLayer(){
        String key = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG_ROUTES.ordinal());
        if(layerCache.containsKey(key)){
            return;
        }else {
            Picture picture = new Picture();
            Canvas c = picture.beginRecording((int)(this.option.graphWidth), (int)(this.option.graphHeight));

            List<MapElement> burgArray = new ArrayList<>();
            for (MapElement e : this.elements) {
                if(e.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG_ROUTES && !e.isDeleted() ){
                    burgArray.add(e);
                }
            }
            if(burgArray.size() == 0){
                return;
            }
            //麻点
            float r = TOOLS.dip2px(getContext(), 2.5f);
            r = r/this.getZoom();
            //间距倍数
            float mode = 1.5f;
            float intervals[] = {r*mode,r,r*mode,r};
            DashPathEffect effect = new DashPathEffect(intervals,1);
            String strokeColor =  (String)this.option.displayStyleDataDic().get("burg_road");

            Paint cityPainter = new Paint();
            cityPainter.setStyle(Paint.Style.STROKE);
            cityPainter.setColor(Color.parseColor(strokeColor));
            cityPainter.setAlpha(96);
            for(MapElement route:burgArray){
                // Points within 1 map unit of the previous kept point are dropped before
                // smoothing, so short jitter does not bend the curve. Culling uses the thinned
                // points.
                int num = 1;
                //抽稀相邻过近的点
                List<List<Number>> currentPoint = this.thinPoints(route.points,num);
                if(currentPoint.size() < 2){
                    continue;
                }
                Boolean findInView = false;
                if (this.clipToViewport) {
                    for (List<Number> p0 : currentPoint) {
                        if (this.isPointInView(new CGPoint(p0.get(0).floatValue(),p0.get(1).floatValue()))) {
                            findInView = true;
                            break;
                        }
                    }
                    if(!findInView){
                        continue;
                    }
                }
                Path path = this.buildCurvePath(currentPoint,this.getZoom(),10);
                // Above zoom 1 the stroke is 2/zoom map units, about 2 view pixels; otherwise it
                // is a width of 1 map unit.
                if(this.getZoom() > 1){
                    cityPainter.setStrokeWidth(2/this.getZoom());
                    //路径效果
                    cityPainter.setPathEffect(effect);
                }else {
                    cityPainter.setStrokeWidth(1);
                    //路径效果
                    cityPainter.setPathEffect(effect);
                }
                c.drawPath(path, cityPainter);
            }
            picture.endRecording();
            layerCache.put(key, picture);
        }
    }
    private void buildIconLayer(){
        // Icons are not drawn below zoom 1, and no entry is cached, so the check repeats until the
        // user zooms in.
        if(this.getZoom() < 1){
            return;
        }else if(layerCache.containsKey("icon")){
            return;
        }
        Picture picture = new Picture();
        Canvas c = picture.beginRecording((int)(this.option.graphWidth), (int)(this.option.graphHeight));
        // Radius and padding come from getIconScale, so the pins grow on screen up to zoom 8 and
        // then keep a fixed size.
        float radius = this.getIconRadius();
        float padding = this.getIconPadding();
        Paint newPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        newPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        newPaint.setColor(Color.WHITE);
        newPaint.setStrokeWidth(TOOLS.dip2px(getContext(),4)/this.getZoom());
        newPaint.setAlpha(221);
        for(MapElement element:this.elements){
            // Skips an element that is deleted, out of view while culling, of a disabled type, or
            // without an icon.
            if(element.isDeleted() || (!this.isPointInView(element.centerPoint()) && this.clipToViewport) || !this.styleDic.containsKey(String.valueOf(element.getElementType().ordinal())) || element.getIconImage() == null){
                continue;
            }
            // x and y are the top-left corner of the icon square, which sits radius + padding
            // above the element's point and is centred on it horizontally.
            float x = element.centerPoint().x-radius/2;
            float y = element.centerPoint().y-radius-padding;
            //绘制线条
            Path linePoint = new Path();
            //出来
            linePoint.moveTo(element.centerPoint().x,y+radius);
            //进去
            linePoint.lineTo(element.centerPoint().x,element.centerPoint().y);
            // A white stem from the bottom of the icon down to the point, stroked with a width of
            // 4dp/zoom.
            c.drawPath(linePoint,newPaint);
            //绘制圆形
            c.drawCircle(element.centerPoint().x,element.centerPoint().y-radius/2-padding,radius/2,newPaint);
            //绘制图片
            if(element.getIconImage()!=null){
                // save and restore keep the icon scale from affecting the elements drawn after it.
                c.save();
                //找一个圆形区域
                Bitmap bitmap = TOOLS.getCircleBitmap(element.getIconImage());
                //缩放到指定大小
                float scale = radius/bitmap.getWidth();
                // setMatrix replaces the recording transform with the icon scale, so the position
                // is divided by scale to land at (x, y) in map units, and the bitmap is drawn
                // radius units wide.
                Matrix matrix = new Matrix();
                matrix.setScale(scale,scale);
                c.setMatrix(matrix);
                c.drawBitmap(bitmap,x/scale,y/scale,newPaint);
                c.restore();
            }
        }
        picture.endRecording();
        layerCache.put("icon", picture);
    }
    private void setBasicModelDotStyleTo(Paint paint){
        paint.setAlpha(221);
        paint.setColor(Color.BLACK);
    }
    /**
     * Returns 1/8 up to zoom 8 and 1/zoom above it. Example: 60dp × 1/8 gives 7.5dp map units,
     * which is 30dp on screen at zoom 4 and 60dp at zoom 8. Above zoom 8 the radius is 60dp/zoom
     * map units, a constant 60dp on screen.
     */
    private float getIconScale(){
        float z = this.getZoom();
        z = Math.max(z,0.01f);
        float maxZoom = 8;
        maxZoom = Math.max(maxZoom,0.01f);
        // The 0.01 floors avoid division by zero at zero zoom.
        return Math.min(z,maxZoom)/maxZoom/z;
    }
    private float getIconRadius(){
        return TOOLS.dip2px(getContext(), 60)*this.getIconScale();
    }
    private float getIconPadding(){
        return TOOLS.dip2px(getContext(),10)*this.getIconScale();
    }
    /**
     * Centres the text horizontally on x and puts the top of the font box at y. Example: top -20
     * and bottom 5 give a baseline at y + 20.
     */
    private void drawCenteredText(Canvas canvas, float x, float y, String text, Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontWidth = paint.measureText(text);
        float fontHeight = fontMetrics.bottom - fontMetrics.top;

        float textX = x - fontWidth / 2;
        float textY = y + fontHeight - fontMetrics.bottom;

        canvas.drawText(text, textX, textY, paint);
        canvas.drawText(text, textX, textY, paint);
    }
    /**
     * Black rectangle of width 1 along the graph border, drawn straight onto the frame's canvas.
     * It is cached under "_outLetLayer", which invalidateLayers never removes; only
     * layerCache.clear rebuilds it.
     */
    private void drawOutlineLayer( Canvas canvas) {
        if (this.layerCache.containsKey("_outLetLayer")) {
            this.layerCache.get("_outLetLayer").draw(canvas);
        } else {
            Picture picture = new Picture();
            Canvas c = picture.beginRecording((int)this.option.graphWidth, (int)this.option.graphHeight);
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo((float)this.option.graphWidth, 0);
            path.lineTo((float)this.option.graphWidth, (float)this.option.graphHeight);
            path.lineTo(0, (float)this.option.graphHeight);
            path.close();
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            //地图边框
            c.drawPath(path,paint);
            picture.endRecording();
            picture.draw(canvas);
            layerCache.put("_outLetLayer", picture);
        }
    };
    /**
     * Records the land fill and sets clipPath for the states and rivers. With no land, clipPath
     * becomes an empty Path and nothing is cached, so drawAll rebuilds only while the land layer
     * is enabled.
     */
    private void buildLandLayer() {
        String key = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_LAND.ordinal());
        if (this.layerCache.containsKey(key)) {
            return;
        } else {
            Picture picture = new Picture();
            Canvas c = picture.beginRecording((int)this.option.graphWidth, (int)this.option.graphHeight);
            List<MapElement> landsArray = new ArrayList<>();
            for (MapElement e : this.elements) {
                if (e.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_LAND && !e.isDeleted()) {
                    landsArray.add(e);
                }
            }
            if(landsArray.size() == 0){
                clipPath = new Path();
                return;
            }
            // Even-odd fill lets a ring drawn inside another ring cut a hole, such as a lake in an
            // island, in both the fill and the clip.
            Path landPath = new Path();
            //剪切区域生成
            landPath.setFillType(Path.FillType.EVEN_ODD);
            //涂抹区域
            for (MapElement d : landsArray) {
                // buildLandPath reads the second point, so rings with fewer than two points are
                // skipped.
                if(d.points.size() < 2){
                    continue;
                }
                Path newPath = buildLandPath(d.points);
                newPath.close();
                landPath.addPath(newPath);
            }
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            // Shadow alpha 25 of 255 for the clean style and 76 for the others.
            int ShadowColor = Color.argb(25,0,0,0);
            if (!this.option.displayStyle.equals("clean")) {
                ShadowColor = Color.argb(76,0,0,0);
            }
            // The black fill casts the shadow around each coast; the white fill drawn over it then
            // covers the black, leaving only the shadow visible outside the land.
            paint.setShadowLayer(TOOLS.px2dip(getContext(),10), 0, 0,ShadowColor);
            c.drawPath(landPath, paint);
            Paint clipPaint = new Paint();
            clipPaint.setStyle(Paint.Style.FILL);
            clipPaint.setColor(Color.WHITE);//被填入的颜色
            clipPaint.setAntiAlias(true);
            c.drawPath(landPath, clipPaint);
            // The same path object becomes the clip. buildLandPath has already clamped the
            // element's own points to the graph, since clampPoint writes into them.
            clipPath = landPath;
            picture.endRecording();
            layerCache.put(key, picture);
        }
    }
    private void buildOceanLayer() {
        String key = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN.ordinal());
        if (this.layerCache.containsKey(key)) {
            return;
        } else {
            Picture picture = new Picture();
            Canvas c = picture.beginRecording((int)this.option.graphWidth, (int)this.option.graphHeight);
            // Each ocean element's points are a list of entries whose second item is itself a list
            // of nodes, and each of those node lists becomes one smoothed ring.
            List<List> landsArray = new ArrayList<>();
            for (MapElement e : this.elements) {
                if (e.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN && !e.isDeleted()) {
                    landsArray.add(e.points);
                }
            }
            if(landsArray.size() == 0){
                return;
            }
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            int c5 = 255;
            paint.setColor(Color.WHITE);
            // White at (int)(0.12 × 255) = 30 alpha, drawn on top of the background.
            float color_alpha = (float)0.12 * (float)c5;
            paint.setAlpha((int)color_alpha);
            //涂抹区域
            for (int z = 0; z<landsArray.size();z++) {
                List dataList = landsArray.get(z);
                Path landPath = new Path();
                for(int q = 0; q<dataList.size();q++){
                    // buildSmoothPath returns an empty path for fewer than four distinct nodes, so
                    // small rings add nothing.
                    Path centerPath = this.buildSmoothPath((List) ((List) dataList.get(q)).get(1));
                    landPath.addPath(centerPath);
                }
                c.drawPath(landPath,paint);
            }
            picture.endRecording();
            layerCache.put(key, picture);
        }
    }
    /**
     * Fills each state in its group colour with a faint outline, clipped to land, then strokes the
     * whole land outline. Points that two states share are marked as border points so that
     * buildStatePath keeps them sharp and neighbouring states meet on the same line.
     */
    private void buildStatesLayer(){
        String key = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_STATES.ordinal());
        if (this.layerCache.containsKey(key)) {
            return;
        } else {
            Picture picture = new Picture();
            Canvas c = picture.beginRecording((int)this.option.graphWidth, (int)this.option.graphHeight);
            List<MapElement> landsArray = new ArrayList<>();
            for (MapElement e : this.elements) {
                if (e.getElementType() == MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_STATES && !e.isDeleted()) {
                    landsArray.add(e);
                }
            }
            // stateTrees collects every point seen so far; borderTrees collects only the points
            // found near an earlier state's point.
            QuadTree stateTrees = QuadTree.fromPoints(null);
            QuadTree borderTrees = QuadTree.fromPoints(null);
            for (MapElement path : landsArray) {
                for (List<Number> p : path.points) {
                    // The state's own points are added only after this check, so each lookup
                    // compares against earlier states only, using a nearest query with limit 3.
                    if (stateTrees.findNearest(p.get(0).doubleValue(), p.get(1).doubleValue(), 3) != null) {
                        //边缘追加
                        borderTrees.add(p);
                        stateTrees.add(p);
                    }
                }
                //普通点插入
                for (List<Number> p : path.points) {
                    stateTrees.add(p);
                }
            }
            // stateColors lines up with landsArray, and cnt below counts only the states actually
            // drawn.
            List<String> stateColors = this.assignStateColors(landsArray);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // state_bg_alpha is a 0..1 fraction. Example: 0.3 gives alpha 76.
            float stateAlphaF = (Float)this.option.displayStyleDataDic().get("state_bg_alpha");
            int stateAlpha = (int)((float)255*stateAlphaF);
            Paint paintStroke = new Paint();
            paintStroke.setStyle(Paint.Style.STROKE);
            paintStroke.setColor(Color.BLACK);
            paintStroke.setAlpha(25);
            float stateStrokeWidthF = 0.5f;
            paintStroke.setStrokeWidth(TOOLS.dip2px(getContext(),stateStrokeWidthF)/this.getZoom());
            //涂抹区域
            int cnt = 0;
            // States with fewer than two points are skipped, because buildStatePath reads the
            // second point.
            for (int d =0 ;d< landsArray.size();d++) {
                MapElement path = landsArray.get(d);
                if (path.points.size() < 2) {
                    continue;
                }
                Path landPath = this.buildStatePath(path.points, borderTrees);
                landPath.close();
                paint.setColor(Color.parseColor(stateColors.get(cnt % stateColors.size())));
                paint.setAlpha(stateAlpha);
                c.save();
                // save and restore bound each clip to a single state, so the clip does not build
                // up across iterations.
                c.clipPath(this.clipPath);
                c.drawPath(landPath,paint);
                c.drawPath(landPath,paintStroke);//描边
                c.restore();
                cnt++;
            }
            //普通路径描边
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.BLACK);
            strokePaint.setStrokeWidth(Math.max(TOOLS.dip2px(getContext(),1)/this.getZoom(),0.5f));
            strokePaint.setStrokeCap(Paint.Cap.ROUND); // 设置线条两端的模式为圆形
            strokePaint.setAlpha(45);
            // Strokes the land outline once over all states. Width is 1dp/zoom with a floor of
            // 0.5, at alpha 45 of 255.
            c.drawPath(this.clipPath,strokePaint);
            picture.endRecording();
            layerCache.put(key, picture);
        }
    };
    //平滑path
    private Path buildSmoothPath(List nodes){
        // 去重
        List<List<Number>> stops = this.dedupePoints(nodes);
        // Builds a closed curve from the deduplicated nodes by grouping them into cubic Béziers.
        // Fewer than four distinct nodes give an empty path. The first node is replaced by the
        // midpoint of the second and last, so the ring starts and ends on that midpoint.
        // dedupePoints returns a new list, so the set calls here do not change the caller's list.
        Path path = new Path();
        if(stops.size() < 4){
            return path;
        }
        int offset = 0;
        List<List<Number>> tempSource = new ArrayList<>();
        for(int i = 0;i < stops.size();i++){
            if(i == 0){
                List p1 = TOOLS.lastObject(stops);
                List mid = midPoint(stops.get(i + 1),p1);
                stops.set(0,mid);
            }
            if (i == 0) {
                tempSource.add(stops.get(i));
                path.moveTo((float)tempSource.get(0).get(0).floatValue(),(float)tempSource.get(0).get(1).floatValue());
            } else {
                offset++;
                MapGeometryUtils.padList(offset, tempSource);
                tempSource.set(offset,stops.get(i));
                // Once four nodes follow the start, a cubic is drawn with nodes 1 and 2 as
                // controls, ending at the midpoint of nodes 2 and 4. Node 3 is replaced by that
                // midpoint and not used itself. The window then restarts with that midpoint and
                // node 4.
                if (offset == 4) {
                    List mid = midPoint(tempSource.get(2),tempSource.get(4));
                    tempSource.set(3,mid);
                    List<Number> cp0 = tempSource.get(1);
                    List<Number> cp1 = tempSource.get(2);
                    List<Number> to = tempSource.get(3);
                    path.cubicTo((float)cp0.get(0).floatValue(),(float) cp0.get(1).floatValue(), (float) cp1.get(0).floatValue(), (float) cp1.get(1).floatValue(), (float)to.get(0).floatValue(), (float)to.get(1).floatValue());
                    tempSource.set(0,tempSource.get(3));
                    tempSource.set(1,tempSource.get(4));
                    offset = 1;
                }
            }
        }
        // Nodes left over close the ring back to the start midpoint, using the last node as a
        // control point. Example: seven nodes emit one cubic, leave offset 3, and close with a
        // cubic controlled by nodes 4 and 6.
        if(offset == 1){
            //二次贝塞尔
            List<Number> cp = TOOLS.lastObject(stops);
            List<Number> to = stops.get(0);
            path.quadTo((float)cp.get(0).floatValue(),(float) cp.get(1).floatValue(), (float) to.get(0).floatValue(), (float) to.get(1).floatValue());
        }else if(offset == 2){
            //三次贝塞尔
            List<Number> cp0 = tempSource.get(1);
            List<Number> cp1 = TOOLS.lastObject(stops);
            List<Number> to = stops.get(0);
            path.cubicTo((float)cp0.get(0).floatValue(),(float) cp0.get(1).floatValue(), (float) cp1.get(0).floatValue(), (float) cp1.get(1).floatValue(), (float)to.get(0).floatValue(), (float)to.get(1).floatValue());
        }else if(offset == 3){
            //三次贝塞尔
            List<Number> cp0 = tempSource.get(1);
            List<Number> cp1 = TOOLS.lastObject(stops);
            List<Number> to = stops.get(0);
            path.cubicTo((float)cp0.get(0).floatValue(),(float) cp0.get(1).floatValue(), (float) cp1.get(0).floatValue(), (float) cp1.get(1).floatValue(), (float)to.get(0).floatValue(), (float)to.get(1).floatValue());
        }
        path.close();
        return path;
    }
    /**
     * Same midpoint-quadratic smoothing as buildStatePath, without the border test. clampPoint
     * writes clamped coordinates into the element's own point lists, so land points outside the
     * graph stay moved after this call.
     */
    private Path buildLandPath(List<List<Number>> centerPoints){
        Path newPath = new Path();
        // The start and end midpoint is taken before the first point is clamped, so it uses the
        // original coordinates.
        List<Number> endPoint = midPoint(TOOLS.firstObject(centerPoints),TOOLS.lastObject(centerPoints));
        for(int i = 0;i<centerPoints.size();i++){
            List<Number> point = centerPoints.get(i);
            if(i == 0){
                List<Number> midPoint = midPoint(point,centerPoints.get(i + 1));
                if(this.clampPoint(point)){
                    newPath.moveTo(point.get(0).floatValue(),point.get(1).floatValue());
                    newPath.lineTo(midPoint.get(0).floatValue(),midPoint.get(1).floatValue());
                }else {
                    newPath.moveTo(endPoint.get(0).floatValue(),endPoint.get(1).floatValue());
                    newPath.quadTo(point.get(0).floatValue(),point.get(1).floatValue(),midPoint.get(0).floatValue(),midPoint.get(1).floatValue());
                }
            }else {
                if (this.clampPoint(point)) {
                    newPath.lineTo(point.get(0).floatValue(),point.get(1).floatValue());
                    if (i + 1 < centerPoints.size()) {
                        List<Number> midPoint = midPoint(point,centerPoints.get(i + 1));
                        newPath.lineTo(midPoint.get(0).floatValue(),midPoint.get(1).floatValue());
                    }
                } else {
                    if (i + 1 < centerPoints.size()) {
                        //中点连接
                        List<Number> midPoint = midPoint(point,centerPoints.get(i + 1));
                        newPath.quadTo(point.get(0).floatValue(),point.get(1).floatValue(),midPoint.get(0).floatValue(),midPoint.get(1).floatValue());
                    } else {
                        //末尾连接
                        newPath.quadTo(point.get(0).floatValue(),point.get(1).floatValue(),endPoint.get(0).floatValue(),endPoint.get(1).floatValue());
                    }
                }
            }
        }
        newPath.close();
        return newPath;
    }
    /**
     * Returns a fixed-size two-element list of doubles. set works on it, which clampPoint relies
     * on, but add does not.
     */
    private <T extends Object> List<Number> midPoint(List<T> sp1, List<T> sp2){
        // sp1 和 sp2 在函数内部不会被改变
        List<Number> midPoint = Arrays.asList((((Number)sp1.get(0)).doubleValue() + ((Number)sp2.get(0)).doubleValue()) / 2,(((Number)sp1.get(1)).doubleValue() + ((Number)sp2.get(1)).doubleValue()) / 2);
        return midPoint;
    }
    /**
     * Finds a font size whose measured width drops below the given limit, stepping down by 0.01
     * from 20. The result is cached per title length. Titles shorter than three characters get one
     * extra character first, so short names are sized as if three characters long.
     */
    private float fitTextSize(String s, float loop){
        long textCount = s.length();
        String textKey = "size_"+textCount;
        if(this.sizeCache.containsKey(textKey)){
            return this.sizeCache.get(textKey).floatValue();
        }
        float textSize = 20;
        float stopLoop = loop;
        if(textCount < 3){
            s = "补"+s;
        }
        Paint paint = new Paint();
        // The first estimate uses one wide glyph's width at the paint's default size times the
        // length. If it is already under the limit, 20 is returned without measuring the real
        // text.
        float mean = paint.measureText("字")*s.length();
        // Each step costs a measureText; going from 20 down to 3 can take about 1700 steps, which
        // the cache avoids repeating.
        while (mean >= stopLoop){
            textSize = textSize-0.01f;
            paint.setTextSize(textSize);
            mean = paint.measureText(s);
        }
        this.sizeCache.put(textKey,textSize);
        return textSize;
    }
    /**
     * Picks the element under p, which must be in map units, for example from toMapPoint. Icons
     * are tested first, then cities, routes, rivers, state borders and land, and the first hit
     * wins. The chosen element becomes the hover highlight, which redraws the view. A miss returns
     * a new NONE element at p and clears the hover.
     */
    public MapElement hitTest(CGPoint p){
        List<MapElement> icons = new ArrayList<>();
        List<MapElement> cities = new ArrayList<>();
        List<MapElement> routes = new ArrayList<>();
        List<MapElement> rivers = new ArrayList<>();
        List<MapElement> borders = new ArrayList<>();
        List<MapElement> lands = new ArrayList<>();
        for (MapElement e : this.elements) {
            if (e.isDeleted()) {
                continue;
            }
            // Icons are collected for any type without a layer check. isLayerEnabled in the switch
            // also removes cached pictures of disabled types.
            if (e.getIconImage() != null) {
                icons.add(e);
            }
            switch (e.getElementType()) {
                case MAP_ELEMENT_TYPE_STATES :
                    if (isLayerEnabled(String.valueOf(e.getElementType().ordinal()))) {
                        borders.add(e);
                    }
                    break;
                case MAP_ELEMENT_TYPE_LAND :
                    if (isLayerEnabled(String.valueOf(e.getElementType().ordinal()))) {
                        lands.add(e);
                    }
                    break;
                case MAP_ELEMENT_TYPE_RIVER:
                    if (isLayerEnabled(String.valueOf(e.getElementType().ordinal()))) {
                    rivers.add(e);
                }
                break;
                case MAP_ELEMENT_TYPE_BURG:
                    if (isLayerEnabled(String.valueOf(e.getElementType().ordinal()))) {
                        cities.add(e);
                    }
                    break;
                case MAP_ELEMENT_TYPE_CAPITAL:
                    if (isLayerEnabled(String.valueOf(e.getElementType().ordinal()))) {
                        cities.add(e);
                    }
                    break;
                case MAP_ELEMENT_TYPE_MARK:
                    if (isLayerEnabled(String.valueOf(e.getElementType().ordinal()))) {
                        cities.add(e);
                    }
                    break;
                case MAP_ELEMENT_TYPE_BURG_ROUTES :
                    if (isLayerEnabled(String.valueOf(e.getElementType().ordinal()))) {
                        routes.add(e);
                }
                break;
                case MAP_ELEMENT_TYPE_CAPITAL_ROUTES:
                    if (isLayerEnabled(String.valueOf(e.getElementType().ordinal()))) {
                    routes.add(e);
                }
                break;
                case MAP_ELEMENT_TYPE_OCEAN_ROUTES:
                    if (isLayerEnabled(String.valueOf(e.getElementType().ordinal()))) {
                    routes.add(e);
                }
                break;


            }
        }
        float radius = TOOLS.dip2px(getContext(),5);
        // 5dp divided by zoom, a 5-pixel tolerance on screen at any zoom.
        radius = radius/this.getZoom();
        //普通icon的距离
        float iconRadius = this.getIconRadius();
        float padding = this.getIconPadding();
        for(MapElement icon : icons){
            float i = icon.centerPoint().x;
            float j = icon.centerPoint().y;
            float s = this.getZoom();
            float rx = icon.centerPoint().x-iconRadius/2;
            float ry = icon.centerPoint().y-iconRadius-padding;
            //x,y为左上角
            RectF centerRect = new RectF(rx,ry,rx+iconRadius,ry+iconRadius);
            // The test rectangle matches the icon square drawn by buildIconLayer.
            if(centerRect.contains(p.x,p.y)){
                this.setHoverElement(icon);
                return icon;
            }
        }
        //城市
        for(MapElement city : cities){
            float i = city.centerPoint().x;
            float j = city.centerPoint().y;
            float rx = i-radius*2;
            float ry = j-radius*2;
            //x,y为左上角
            RectF cRect = new RectF(rx,ry,rx+4*radius,ry+4*radius);
            // Square of 4 radii centred on the city, so about ±10dp on screen.
            if(cRect.contains(p.x,p.y)){
                this.setHoverElement(city);
                return city;
            }
        }
        //road
        for(MapElement route : routes){
            //判定线段区域
            List<List<Number>> diff = this.interpolateCurve(route.points,1*this.getZoom());
            // Samples per segment follow the zoom, and each sample accepts points within ±radius,
            // so a curve is hit near any of its samples or nodes.
            for(List<Number>t : diff){
                RectF tRect = new RectF(t.get(0).floatValue()-radius,t.get(1).floatValue()-radius,
                        t.get(0).floatValue()+radius,t.get(1).floatValue()+radius);
                if(tRect.contains(p.x,p.y)){
                    this.setHoverElement(route);
                    return route;
                }
            }
        }
        //river
        for(MapElement river : rivers){
            // Uses the same closed river shape that is drawn, at twice the zoom strength, and
            // tests containment with p truncated to int.
            Path riverPath = this.buildCurvePath(river.points,this.getZoom()*2,3);
            riverPath.close();
            if(this.pathContains(riverPath,(int)p.x,(int)p.y)){
                this.setHoverElement(river);
                return river;
            }
        }
        //border
        for(MapElement border : borders){
            List<List<Number>> diff = this.interpolateCurve(border.points,1*this.getZoom());
            for(List<Number>t : diff){
                float rx = (float) (t.get(0).floatValue()-radius*0.7);
                float ry = (float) (t.get(1).floatValue()-radius*0.7);
                // Border samples use a smaller box, 1.4 radii wide, so a tap inside a state is
                // less likely to pick its edge.
                float side = radius*2*0.7f;
                RectF tRect = new RectF(rx,ry,rx+side,ry+side);
                if(tRect.contains(p.x,p.y)){
                    this.setHoverElement(border);
                    return border;
                }
            }

        }
        //land
        for(MapElement land : lands){
            List<List<Number>> diff = this.interpolateCurve(land.points,1*this.getZoom());
            for(List<Number>t : diff){
                RectF tRect = new RectF(t.get(0).floatValue()-radius, t.get(1).floatValue()-radius,
                        t.get(0).floatValue()+radius,t.get(1).floatValue()+radius);
                if(tRect.contains(p.x,p.y)){
                    this.setHoverElement(land);
                    return land;
                }
            }
        }
        // Returned when nothing is hit. Its NONE type makes setHoverElement clear the highlight.
        MapElement e =  MapElement.initWithX(p.x,p.y,"",MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_NONE);
        this.setHoverElement(e);
        return e;
    }
    public Picture renderFullPicture(float scale){
        Picture picture = new Picture();
        Canvas c = picture.beginRecording((int)(this.option.graphWidth * scale), (int)(this.option.graphHeight * scale));
        // The filter has no bits to clear and sets anti-aliasing and bitmap filtering on every
        // paint replayed into this picture.
        c.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Matrix matrix = new Matrix();
        matrix.setScale(scale,scale);
        c.setMatrix(matrix);
        // Draws only the layers already in layerCache, in a fixed order from back to front, so
        // layers must be built first. The outline and hover pictures are not included.
        if (this.option.isDrawModel == 1) {
            if(this.layerCache.containsKey("mapDrawImage")){
                this.layerCache.get("mapDrawImage").draw(c);
            }
        }
        if (this.option.isDrawModel != 1) {
            if(this.layerCache.containsKey("backgroundLayer")){
                this.layerCache.get("backgroundLayer").draw(c);
            }
        }
        String oceanKey = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN.ordinal());
        if(this.layerCache.containsKey(oceanKey)){
            this.layerCache.get(oceanKey).draw(c);
        }
        String landKey = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_LAND.ordinal());
        if(this.layerCache.containsKey(landKey)){
            this.layerCache.get(landKey).draw(c);
        }
        String statesKey = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_STATES.ordinal());
        if(this.layerCache.containsKey(statesKey)){
            this.layerCache.get(statesKey).draw(c);
        }
        if(this.layerCache.containsKey("frontgroundLayer")){
            this.layerCache.get("frontgroundLayer").draw(c);
        }
        String riverKey = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_RIVER.ordinal());
        if(this.layerCache.containsKey(riverKey)){
            this.layerCache.get(riverKey).draw(c);
        }
        String cityRoutesKey = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL_ROUTES.ordinal());
        if(this.layerCache.containsKey(cityRoutesKey)){
            this.layerCache.get(cityRoutesKey).draw(c);
        }
        String burgRoutesKey = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG_ROUTES.ordinal());
        if(this.layerCache.containsKey(burgRoutesKey)){
            this.layerCache.get(burgRoutesKey).draw(c);
        }
        String oceanRoutesKey = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN_ROUTES.ordinal());
        if(this.layerCache.containsKey(oceanRoutesKey)){
            this.layerCache.get(oceanRoutesKey).draw(c);
        }
        String cityKey = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG.ordinal());
        if(this.layerCache.containsKey(cityKey)){
            this.layerCache.get(cityKey).draw(c);
        }
        //icon在顶部
        if(this.layerCache.containsKey("icon")){
            this.layerCache.get("icon").draw(c);
        }
        // The picture is graphWidth × scale by graphHeight × scale, with every layer scaled to
        // fill it.
        picture.endRecording();
        return picture;
    }
    public  void  refreshCachedPicture(){
        // Recorded at scale 1 in map units; drawAll applies the view matrix when it replays it.
        this.cachedPicture = renderFullPicture(1);
    }
    /**
     * Unlike invalidateLayers, this clears every layer, including background, land, ocean and
     * outline, and it does not redraw.
     */
    public   void resetLayers(){
        this.cachedPicture = null;
        this.layerCache.clear();
        this.loadStyleDic();
    }
    /**
     * Builds the highlight for the element's type and redraws. Point types get a dot. Routes,
     * rivers, land and states get a red outline sampled at twice the zoom strength. NONE clears
     * the highlight. Other types keep the previous highlight.
     */
    public  void  setHoverElement(MapElement marked){
        switch (marked.getElementType()) {
            case MAP_ELEMENT_TYPE_MARK:
            case MAP_ELEMENT_TYPE_CAPITAL:
            case MAP_ELEMENT_TYPE_BURG:
                this.hoverPicture = buildElementDot(marked);
                break;
            case MAP_ELEMENT_TYPE_CAPITAL_ROUTES:
            case MAP_ELEMENT_TYPE_BURG_ROUTES:
            case MAP_ELEMENT_TYPE_OCEAN_ROUTES:
                Path burgPath = this.buildCurvePath(marked.points,this.getZoom()*2,10);
                // Width 1dp/zoom with a floor of 0.2 map units, so the outline stays thin on
                // screen.
                this.hoverPicture = buildPathPicture(burgPath,Math.max(TOOLS.dip2px(getContext(),1) / this.getZoom(), 0.2F));
                break;
            case MAP_ELEMENT_TYPE_RIVER:
            case MAP_ELEMENT_TYPE_LAND:
            case MAP_ELEMENT_TYPE_STATES:
                Path path = this.buildCurvePath(marked.points,this.getZoom()*2,3);
                this.hoverPicture = buildPathPicture(path,Math.max(TOOLS.dip2px(getContext(),1) / this.getZoom(), 0.2F));
                break;
            case MAP_ELEMENT_TYPE_NONE:
                this.hoverPicture = null;
                break;
        }
        Bitmap bitmap = marked.getIconImage();
        // Every call redraws, so each hitTest also refreshes the frame.
        this.drawAll();
    };
    /**
     * Red stroke at alpha 204 of 255, anti-aliased through the draw filter and recorded in map
     * units like the layers.
     */
    private Picture buildPathPicture(Path path,float thickness){
        Picture picture = new Picture();
        Canvas c = picture.beginRecording((int)(this.option.graphWidth), (int)(this.option.graphHeight));
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG| Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();
        paint.setStrokeWidth(thickness);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setAlpha(204);
        c.drawPath(path, paint);
        picture.endRecording();
        return picture;
    }
    /**
     * Red dot 8dp in radius on screen (8dp/zoom map units) at alpha 137, centred on the element's
     * point.
     */
    private Picture buildElementDot(MapElement e){
        Picture picture = new Picture();
        Canvas c = picture.beginRecording((int) (this.option.graphWidth), (int) (this.option.graphHeight));
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG));
        Paint paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        paint.setAlpha(137);
        float radius = 8;
        radius = TOOLS.dip2px(getContext(), radius);
        radius = radius/this.getZoom();
        c.drawCircle(e.centerPoint().x,e.centerPoint().y,radius,paint);
        picture.endRecording();
        return picture;
    }

    //surface 必须实现
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        // Sizes and draws on every surface change, even when updateViewSize reports no change, so
        // the new surface always gets a frame.
        this.updateViewSize(w,h);
        this.drawAll();
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

}
