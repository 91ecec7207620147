/*
 * Models a named shape on a draft as a list of corner points with a cached bounding box, and
 * converts shapes to and from the nested arrays used for storage. A shape is built either from
 * decoded points or as a square centred on a point, optionally rescaled by a factor taken from a
 * view matrix. Moves and matrix transforms change the points in place and then call refresh, which
 * rebuilds the RectF and the BoundsRect together. Until then, getRect, getCenter and getBounds
 * fill those caches lazily. serialize writes title, subtitle and Base64 points in the order
 * fromList reads them back.
 */
package com.cyvivan.apk.activity.write.draft.draw.draft_model;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import app.quadtree.BoundsRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DraftShape implements DraftElement {

    private DraftItem draft;

    private String title, subtitle;

    /// 四个点
    private List<CGPoint> points;

    /**
     * Cached bounding box of points; it stays null until first requested and is replaced by
     * refresh after every change to the points.
     */
    private RectF boundingRect;

    private BoundsRect cachedBounds;

    public DraftShape(DraftItem draft, String title, String subtitle, List<CGPoint> points) {
        this.draft = draft;
        this.title = title;
        this.subtitle = subtitle;
        this.points = points;
    }

    public DraftShape(DraftItem draft, String title, String subtitle, CGPoint cgPoint, Matrix matrix, float scale) {
        this.draft = draft;
        this.title = title;
        this.subtitle = subtitle;
        // Builds a square with side getSize(scale) whose corner is at cgPoint; the shift then
        // centres it on cgPoint. For cgPoint (100,100) and side 20, the corners become (90,90) to
        // (110,110). shift also refreshes the caches.
        this.points = createSquare(cgPoint,scale);
        float l = getSize(scale);
        shift(-l/2,-l/2);

        if(matrix!=null){
            float[] values = new float[9];
            matrix.getValues(values);
            // The factor is 20 divided by the matrix's x scale, so an x scale of 2 gives 10,
            // applied about cgPoint. It goes through transform, so if the scaled width breaks the
            // size limits, the square keeps its unscaled size.
            float scaleX = 20/ values[Matrix.MSCALE_X];
            Matrix w2m = new Matrix();
            w2m.postScale(scaleX,scaleX,cgPoint.x,cgPoint.y);
            transform(w2m,scale);
        }
    }

    /// Json解析
    public static DraftShape fromList(DraftItem draft, List<Object> items){
        // Items are read by position in serialize's order; a null or empty title becomes the empty
        // string.
        String title = (String) items.get(0);
        if(TextUtils.isEmpty(title)) title = "";
        String sub = (String) items.get(1);
        String points64 = (String) items.get(2);
        return new DraftShape(draft,title,sub,DrawGeometry.decodePoints(points64));
    }

    /**
     * Each shape is bracketed and the entries are joined by commas, so two shapes give [[a],[b]].
     * An empty list yields an empty string, not [].
     */
    public static String serializeAll(List<DraftShape> draftShapes) {
        if(!draftShapes.isEmpty()){
            StringBuilder sb = new StringBuilder();
            int k = 0;
            sb.append("[");
            for(int i = 0; i < draftShapes.size(); ++i) {
                DraftShape item = draftShapes.get(i);
                sb.append("[");
                sb.append(item.serialize());
                sb.append("],");
                ++k;
            }
            if(k>0){
                sb.deleteCharAt(sb.length()-1);
            }
            sb.append("]");

            return sb.toString();
        }else {
            return "";
        }
    }

    /**
     * Side of a new square: one fifth of the world size for this scale. transform's lower width
     * limit is five times this.
     */
    public static float getSize(float scale){
        return DraftItem.toWorldSize(scale) / 5;
    }

    public static float getMaxSize(){
        return 10000;
    }

    private List<CGPoint> createSquare(CGPoint cgPoint, float scale){
        float l = getSize(scale);
        CGPoint p1 = new CGPoint(cgPoint.x, cgPoint.y);
        CGPoint p2 = new CGPoint(p1.x+l, p1.y);
        CGPoint p3 = new CGPoint(p1.x+l, p1.y+l);
        CGPoint p4 = new CGPoint(p1.x, p1.y+l);
        // Arrays.asList gives a fixed-size list, so points can be moved but not added or removed.
        List<CGPoint> points = Arrays.asList(p1,p2,p3,p4);
        return points;
    }

    @Override
    public List<CGPoint> getPoints() {
        return points;
    }

    @Override
    public void transform(Matrix matrix, float scale) {
        // Copies are mapped first, so a rejected transform leaves the real points untouched.
        List<CGPoint> ps = new ArrayList<>();
        for(CGPoint p:points){
            ps.add(p.copy());
        }
        for(CGPoint point:ps){
            float[] pt = new float[]{(float) point.x, (float) point.y};
            matrix.mapPoints(pt);
            point.setXY(pt[0],pt[1]);
        }
        float size = DrawGeometry.boundingRect(ps).width();
        // Lower limit: the mapped width plus 3 must reach getSize(scale)*5. With a world size of
        // 100, any width below 97 shows an error and returns.
        if(size+3< getSize(scale)*5){
            DataSyncManager.getInstance().showToast(TOOLS.strShowLimit(getTitle(),5,"")+" 过小",DataSyncManager.TOAST_ERROR);
            DataSyncManager.getInstance().postMessage(R.string.notify_draft_edit_ele_zoom_err);
            return;
        }
        // Upper limit: widths above getMaxSize plus 3, i.e. above 10003, are rejected.
        if(size-getMaxSize()>3){
            DataSyncManager.getInstance().showToast(TOOLS.strShowLimit(getTitle(),5,"")+" 过大",DataSyncManager.TOAST_ERROR);
            DataSyncManager.getInstance().postMessage(R.string.notify_draft_edit_ele_zoom_err);
            return;
        }
        for(CGPoint point:points){
            float[] pt = new float[]{(float) point.x, (float) point.y};
            matrix.mapPoints(pt);
            point.setXY(pt[0],pt[1]);
        }

        refresh();
    }

    @Override
    public void shift(float x, float y) {
        for(CGPoint point:points){
            point.setXY(point.x+x,point.y+y);
        }
        refresh();
    }

    @Override
    public CGPoint getCenter() {
        if(boundingRect == null)
            boundingRect = getRect();
        return new CGPoint(boundingRect.centerX(),boundingRect.centerY());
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
        boundingRect = DrawGeometry.boundingRect(points);
        return boundingRect;
    }

    @Override
    public BoundsRect getBounds() {
        if (cachedBounds != null) {
            return cachedBounds;
        }
        if(boundingRect == null){
            boundingRect = getRect();
        }
        cachedBounds = new BoundsRect(boundingRect.left,boundingRect.top, boundingRect.width(), boundingRect.height());
        return cachedBounds;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String strokeColor) {

    }

    @Override
    public void refresh() {
        // Every in-place change to the points must end here, so that getRect and getBounds do not
        // return stale boxes.
        boundingRect = DrawGeometry.boundingRect(points);
        cachedBounds = new BoundsRect(boundingRect.left,boundingRect.top, boundingRect.width(), boundingRect.height());
    }

    @Override
    public DraftShape withShell(DraftItem draft) {
        // The new shape gets its own list built from each point's copy(), and its caches are
        // filled at once.
        List<CGPoint> ps = new ArrayList<>();
        for(CGPoint point:getPoints()){
            ps.add(point.copy());
        }
        DraftShape x = new DraftShape(draft, title, subtitle, ps);
        x.refresh();
        return x;
    }

    public String serialize(){
        StringBuilder sb = new StringBuilder();
        sb.append(JSON.toJSONString(title)).append(",");
        sb.append(JSON.toJSONString(subtitle)).append(",");
        // Title and subtitle become JSON string literals and the points a quoted Base64 string,
        // giving three comma-separated values.
        sb.append("\"").append(DrawGeometry.encodePointsToBase64(points)).append("\"");
        return sb.toString();
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Returns the corners of the axis-aligned bounding box, not the stored points, in the order
     * left-top, right-top, right-bottom, left-bottom.
     */
    public List<CGPoint> getCorners() {
        RectF rectF = getRect();
        List<CGPoint> ps = new ArrayList<>();
        ps.add(new CGPoint(rectF.left, rectF.top));
        ps.add(new CGPoint(rectF.right, rectF.top));
        ps.add(new CGPoint(rectF.right, rectF.bottom));
        ps.add(new CGPoint(rectF.left, rectF.bottom));
        return ps;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void changeTitle(String title) {
        this.title = title;
    }
}
