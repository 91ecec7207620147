/*
 * Models a freehand stroke as a point list with a width, a color string and an opacity, plus a
 * cached bounding box, quadtree bounds and a smoothed Path. loadAll and serializeAll convert a
 * whole list to and from a nested array whose single outer entry holds one array per stroke.
 * fromList reads one stroke's fields in the order serialize writes them. Moves and matrix
 * transforms change the points in place and then call refresh, which rebuilds all three caches
 * together; the getters build them lazily while they are null. Each new instance gets a fresh uuid
 * and index 0.
 */
package com.cyvivan.apk.activity.write.draft.draw.draft_model;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.cyvivan.apk.activity.write.draft.draw.helper.DraftToolSettings;
import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import app.quadtree.BoundsRect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/// 笔画
public class DraftStroke implements DraftElement {

    private DraftItem draft;

    public String color;

    public float strokeWidth;

    public float opacity;

    private List<CGPoint> points;

    /**
     * Smoothed curve through the points, built with the smoothing level in force when it was
     * built.
     */
    private Path cachedPath;
    private RectF boundingRect;
    private BoundsRect cachedBounds;

    /**
     * Position in the list filled by loadAll; every other construction leaves it at 0, and it is
     * not serialized.
     */
    public int index;

    private String uuid;

    public DraftStroke(DraftItem draft, float strokeWidth, String color, float opacity, List<CGPoint> points) {
        this.draft = draft;
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.opacity = opacity;
        this.points = points;
        this.cachedPath = null;
        this.uuid = TOOLS.createNewUUID();
        this.index = 0;
    }

    /// Json解析
    public static DraftStroke fromList(DraftItem draft, List<Object> items){
        // Both numbers are cast to BigDecimal, so width and opacity must arrive from the parser as
        // that type.
        float strokeWidth = ((BigDecimal) items.get(0)).floatValue();
        String strokeColor = (String) items.get(1);
        float opacity = ((BigDecimal) items.get(2)).floatValue();
        String points64 = (String) items.get(3);
        return new DraftStroke(draft,strokeWidth,strokeColor,opacity,DrawGeometry.decodePoints(points64));
    }

    public static void loadAll(DraftItem draft, List<Object> objects, @NonNull List<DraftStroke> draftStrokes) {
        // The target list is cleared first, so on null input it ends up empty.
        draftStrokes.clear();
        if(objects != null){
            // Only the first outer entry is read; it holds every stroke array, matching the extra
            // bracket that serializeAll writes.
            Object o = objects.get(0);
            if(o instanceof List<?>){
                List<Object>  items = (List<Object>) objects.get(0);
                /// 去除空
                items.removeAll(Collections.singleton(null));
                for (int i = 0; i < items.size(); i++) {
                    DraftStroke item = DraftStroke.fromList(draft,(List<Object>) items.get(i));
                    item.index = i;
                    draftStrokes.add(item);
                }
            }
        }
    }

    public static String serializeAll(@NonNull List<DraftStroke> draftStrokes) {
        StringBuilder sb = new StringBuilder();
        int k = 0;
        // Output is always wrapped twice, so an empty list gives [[]] and two strokes give
        // [[[s1],[s2]]].
        sb.append("[");
        sb.append("[");
        for(int i = 0; i < draftStrokes.size(); ++i) {
            DraftStroke item = draftStrokes.get(i);
            // Strokes without points are left out, so indices assigned on the next load can differ
            // from the current ones.
            if(!item.getPoints().isEmpty()){
                sb.append("[");
                sb.append(item.serialize());
                sb.append("],");
                ++k;
            }
        }
        if(k>0){
            sb.deleteCharAt(sb.length()-1);
        }
        sb.append("]");
        sb.append("]");

        return sb.toString();
    }

    @Override
    public List<CGPoint> getPoints() {
        return this.points;
    }

    @Override
    public void transform(Matrix matrix, float scale) {
        /// 调整笔画宽度
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float skewY = matrixValues[Matrix.MSKEW_Y];
        // This is the length of the mapped x unit vector, i.e. the x scale even under rotation. A
        // scale of 2 with a 90-degree rotation has scaleX 0 and skewY 2, giving 2, so a width of 3
        // becomes 6. No size limits are checked here.
        float scalePX = (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
        this.setStrokeWidth(this.getStrokeWidth() * (scalePX));
        for(CGPoint point:points){
            float[] pt = new float[]{point.x, point.y};
            matrix.mapPoints(pt);
            point.setXY(pt[0],pt[1]);
        }

        this.refresh();
    }

    @Override
    public void shift(float x, float y) {
        for(CGPoint point:points){
            point.setXY(point.x+x,point.y+y);
        }
        this.refresh();
    }

    @Override
    public CGPoint getCenter() {
        if (boundingRect == null){
            boundingRect = this.getRect();
        }
        return new CGPoint(boundingRect.centerX(), boundingRect.centerY());
    }

    @Override
    public DraftItem getShell() {
        return draft;
    }

    @Override
    public RectF getRect() {
        if(boundingRect!=null){
            return boundingRect;
        }
        return boundingRect = DrawGeometry.boundingRect(points);
    }

    @Override
    public BoundsRect getBounds() {
        if(cachedBounds!=null){
            return cachedBounds;
        }
        if(boundingRect==null) {
            boundingRect = getRect();
        }
        cachedBounds = new BoundsRect(boundingRect.left, boundingRect.top, boundingRect.width(), boundingRect.height());
        return cachedBounds;
    }

    @Override
    public String getTitle() {
        return "笔划";
    }

    @Override
    public void setTitle(String strokeColor) {
        // The interface's title setter stores its argument as this stroke's color.
        this.color = strokeColor;
    }

    @Override
    public void refresh() {
        boundingRect = DrawGeometry.boundingRect(points);
        cachedBounds = new BoundsRect(boundingRect.left, boundingRect.top, boundingRect.width(), boundingRect.height());
        // The path is rebuilt eagerly, reading the shared smoothing setting at this moment.
        cachedPath = DrawGeometry.smoothCurvePath(points,DraftToolSettings.strokeSmoothLevel);
    }

    @Override
    public DraftStroke withShell(DraftItem draft) {
        List<CGPoint> ps = new ArrayList<>();
        for(CGPoint point:getPoints()){
            ps.add(point.copy());
        }
        // Through the constructor, the copy gets a new uuid and index 0; its points are each
        // point's copy().
        DraftStroke x = new DraftStroke(draft, strokeWidth, color, opacity, ps);
        x.refresh();
        return x;
    }

    public String serialize(){
        StringBuilder sb = new StringBuilder();
        sb.append(this.strokeWidth).append(",");
        // Fields follow fromList's order: width and opacity are written bare, and color and Base64
        // points are quoted.
        sb.append("\"").append(this.color).append("\",");
        sb.append(this.opacity).append(",");
        sb.append("\"").append(DrawGeometry.encodePointsToBase64(this.points)).append("\"");
        return sb.toString();
    }

    public String getColor() {
        return color;
    }

    public Path getPath() {
        if(cachedPath==null){
            cachedPath = DrawGeometry.smoothCurvePath(points,DraftToolSettings.strokeSmoothLevel);
        }
        return cachedPath;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getOpacity() {
        return opacity;
    }

    public String getUuid() {
        return uuid;
    }

    public void setCachedBounds(BoundsRect cachedBounds) {
        this.cachedBounds = cachedBounds;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * This replaces the list without resetting the cached rect, bounds or path; call refresh
     * afterwards to keep them matching.
     */
    public void setPoints(List<CGPoint> points) {
        this.points = points;
    }

    public void setBoundingRect(RectF boundingRect) {
        this.boundingRect = boundingRect;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
